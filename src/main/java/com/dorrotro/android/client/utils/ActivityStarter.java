/*
 * Lets a background thread start an activity and block until that activity answers. Pending
 * requests are kept in a static map, keyed by an increasing id that travels in the intent. The
 * waiting thread and the activity meet only through that map and the ActivityStarter class
 * monitor: the activity's calls change a request and notify, and the waiter wakes, rechecks the
 * state and returns the result. Completing a request removes it from the map.
 */
package com.dorrotro.android.client.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts an activity from a background thread and blocks until the activity hands back a result
 * object. Data goes both ways as plain objects in this process, so nothing has to be parcelable.
 * <p>
 * The started activity calls {@link #getState(Intent)} in onCreate: New on first launch,
 * Started when it is recreated while the request is pending, Completed when the result was
 * already delivered (or the request is unknown, for example after the process was restarted).
 * In New and Started it calls {@link #setActivity(Activity, Intent)}, reads its input with
 * {@link #getIncomingData(Intent)} and answers with {@link #setResult(Intent, Object)}.
 */
public class ActivityStarter {

    public enum State {
        New,
        Started,
        Completed
    }

    private static final String TAG = ActivityStarter.class.getSimpleName();
    private static final String EXTRA_REQUEST_ID = "com.dorrotro.android.client.utils.ActivityStarter.requestId";

    /**
     * A pending request. Guarded by the ActivityStarter class lock.
     */
    private static class Request {
        final Object incomingData;
        final long timeout;
        /**
         * The deadline is an absolute time on the elapsedRealtime clock. It is set when the
         * request is registered and moved forward by resetTimeout.
         */
        long deadline;
        State state = State.New;
        Activity activity;
        Object result;

        Request(Object incomingData, long timeout) {
            this.incomingData = incomingData;
            this.timeout = timeout;
        }
    }

    private static final Map<Long, Request> requests = new HashMap<>();
    /**
     * Ids start at 1, so the 0 that getRequestId returns for an intent without the extra never
     * matches a request.
     */
    private static long lastRequestId = 0;

    /**
     * Starts the activity and waits for its result. Must not run on the main thread, which the
     * activity needs in order to run.
     *
     * @param context      context that starts the activity; the intent carries the flags it needs
     * @param intent       the activity to start
     * @param incomingData object handed to the activity through getIncomingData
     * @param timeout      milliseconds to wait without user activity (see resetTimeout); 0 waits
     *                     without limit
     * @return the object passed to setResult, or null when the wait ran out
     */
    public static Object startActivityForResult(Context context, Intent intent, Object incomingData, long timeout) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("startActivityForResult must be called from a background thread");
        }

        final Request request = new Request(incomingData, timeout);
        final long requestId;
        synchronized (ActivityStarter.class) {
            // The id is assigned and the request is put in the map before startActivity, so the
            // new activity always finds its entry in onCreate.
            requestId = ++lastRequestId;
            request.deadline = SystemClock.elapsedRealtime() + timeout;
            requests.put(requestId, request);
        }
        intent.putExtra(EXTRA_REQUEST_ID, requestId);

        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            synchronized (ActivityStarter.class) {
                requests.remove(requestId);
            }
            throw e;
        }

        // The lock is taken again only here. If the activity already set a result after
        // startActivity, the state is already Completed and the loop exits without waiting.
        synchronized (ActivityStarter.class) {
            try {
                // The state is rechecked after every wake-up, so spurious wake-ups and notifyAll
                // calls for other requests just lead back to waiting.
                while (request.state != State.Completed) {
                    if (timeout == 0) {
                        ActivityStarter.class.wait();
                    } else {
                        // This is recomputed on each pass so that a resetTimeout takes effect. For
                        // example, with a timeout of 30000 and a key press 20000 ms in, the first
                        // wait ends at 30000, the recomputed remaining time is about 20000, and
                        // the waiter waits again.
                        long remaining = request.deadline - SystemClock.elapsedRealtime();
                        if (remaining <= 0) {
                            Logger.w(TAG, "No result within " + timeout + " ms, finishing " + intent.getComponent());
                            // Completing with null removes the request, so a result the activity
                            // sets afterwards is dropped and the caller gets null.
                            complete(requestId, null);
                            finishActivity(request.activity);
                            break;
                        }
                        ActivityStarter.class.wait(remaining);
                    }
                }
            } catch (InterruptedException e) {
                Logger.w(TAG, "Interrupted while waiting for " + intent.getComponent(), e);
                complete(requestId, null);
                finishActivity(request.activity);
            }
            return request.result;
        }
    }

    public static State getState(Intent intent) {
        synchronized (ActivityStarter.class) {
            Request request = requests.get(getRequestId(intent));
            // An unknown id reads as Completed, so a recreated activity whose request is gone can
            // tell that nobody is waiting for it.
            return request != null ? request.state : State.Completed;
        }
    }

    /**
     * Binds the (possibly recreated) activity instance to its pending request.
     */
    public static void setActivity(Activity activity, Intent intent) {
        synchronized (ActivityStarter.class) {
            Request request = requests.get(getRequestId(intent));
            if (request != null) {
                request.activity = activity;
                request.state = State.Started;
            }
        }
    }

    public static Object getIncomingData(Intent intent) {
        synchronized (ActivityStarter.class) {
            Request request = requests.get(getRequestId(intent));
            return request != null ? request.incomingData : null;
        }
    }

    /**
     * Hands the result to the waiting thread. The request is then Completed; later results are
     * ignored.
     */
    public static void setResult(Intent intent, Object result) {
        synchronized (ActivityStarter.class) {
            complete(getRequestId(intent), result);
        }
    }

    /**
     * Restarts the timeout of the request, for example on each key press.
     */
    public static void resetTimeout(Intent intent) {
        synchronized (ActivityStarter.class) {
            Request request = requests.get(getRequestId(intent));
            if (request != null) {
                request.deadline = SystemClock.elapsedRealtime() + request.timeout;
            }
        }
    }

    private static long getRequestId(Intent intent) {
        return intent.getLongExtra(EXTRA_REQUEST_ID, 0);
    }

    /**
     * Must hold the class lock.
     */
    private static void complete(long requestId, Object result) {
        // The entry is removed first, so completion happens at most once per id: a second call
        // gets null from remove and returns without touching anything.
        Request request = requests.remove(requestId);
        if (request != null) {
            request.result = result;
            request.state = State.Completed;
            // notifyAll is used instead of notify because every waiting caller shares this one
            // monitor, and the thread for this request must be among those woken.
            ActivityStarter.class.notifyAll();
        }
    }

    private static void finishActivity(final Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            });
        }
    }
}
