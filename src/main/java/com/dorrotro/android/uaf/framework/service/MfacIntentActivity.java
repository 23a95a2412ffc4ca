/*
 * Accepts an incoming FIDO intent, registers this activity with ActivityTracker under a generated
 * id, and runs UafIntentProcessor.processIntent on a background AsyncTask. The task does not
 * report to the activity object. It passes a SetResultUpdater to ActivityTracker.updateActivity
 * under the id, with RESULT_CANCELED for a null result and RESULT_OK otherwise. The id and the
 * process id are saved in the instance state, so a recreated instance in the same process
 * registers under the same id instead of starting a second task. A static counter tracks tasks
 * that have started but not yet finished, and it is used only for a warning log.
 */
package com.dorrotro.android.uaf.framework.service;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;

import com.dorrotro.android.client.utils.ActivityTracker;
import com.dorrotro.android.client.utils.Logger;

/**
 * Activity that processes the incoming FIDO intent in a background task.
 */
public class MfacIntentActivity extends Activity {
    private static final String TAG = MfacIntentActivity.class.getSimpleName();

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String ACTIVITY_ID = "activityId";
    private static final String PROCESS_ID = "processId";
    private int mActivityId;

    /**
     * Incremented in onCreate and decremented in onPostExecute, both on the main thread, so the
     * two updates never race; a value above one only triggers a log warning.
     */
    private static int requestCounter = 0;

    /**
     * Reports by activity id rather than through a stored activity, so the result reaches
     * whichever instance is registered under that id when the task finishes.
     */
    static class UafProcessorTask extends AsyncTask<MfacIntentActivity, Void, Intent> {
        private final int mActivityId;

        UafProcessorTask(final int id) {
            mActivityId = id;
        }

        @Override
        protected Intent doInBackground(MfacIntentActivity... params) {
            Logger.i(TAG, "Starting doInBackground");

            MfacIntentActivity activity = params[0];
            UafIntentProcessor uafIntentProcessor = new UafIntentProcessor();
            // Runs off the main thread, using the activity's own intent and the activity as
            // context.
            return uafIntentProcessor.processIntent(activity.getIntent(), activity, false);
        }

        @Override
        protected void onPostExecute(final Intent result) {
            super.onPostExecute(result);
            Logger.i(TAG, "Starting onPostExecute");

            requestCounter--;

            final ActivityTracker.SetResultUpdater updater = new ActivityTracker.SetResultUpdater(
                    result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);

            // The updater carries the result code and intent; the tracker applies it to the
            // activity registered under mActivityId.
            ActivityTracker.getActivityTracker().updateActivity(mActivityId, updater);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.i(TAG, "Starting onCreate");
        super.onCreate(savedInstanceState);

        // Only a first creation, or a recreation in a new process (the task died with the old
        // one), gets a new id and starts a task. A recreated instance re-registers the saved id,
        // so the running task's result finds it and no second task starts.
        if (savedInstanceState == null || savedInstanceState.getInt(PROCESS_ID) != Process.myPid()) {
            mActivityId = ActivityTracker.getActivityTracker().generateActivityId();
            ActivityTracker.getActivityTracker().onCreateActivity(mActivityId, this);

            requestCounter++;
            if (requestCounter > 1) {
                Logger.w(TAG,  String.format("%d concurrently active requests", requestCounter));
            }

            // THREAD_POOL_EXECUTOR lets several requests run in parallel rather than queueing on
            // AsyncTask's default serial executor.
            new UafProcessorTask(mActivityId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        } else {
            mActivityId = savedInstanceState.getInt(ACTIVITY_ID);
            ActivityTracker.getActivityTracker().onCreateActivity(mActivityId, this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the id; a recreated instance registers it again from the saved state.
        ActivityTracker.getActivityTracker().onDestroyActivity(mActivityId);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(ACTIVITY_ID, mActivityId);
        // The pid lets onCreate tell a recreation in this process, where the task is still alive,
        // from one in a new process.
        outState.putInt(PROCESS_ID, Process.myPid());
    }

    /**
     * Back button is disabled.
     */
    @Override
    public void onBackPressed() {
    }
}
