/*
 * Receives a request string in the "message" Intent extra, rejects any caller not identified
 * through getCallingActivity, processes the request off the main thread with MessageProcessorTask
 * and returns the response as the activity result. The task never calls setResult on a captured
 * instance; it posts the outcome through ActivityTracker by activity id. A recreated instance
 * re-registers under its saved id, so the posted result can reach whichever instance is currently
 * live. Back presses are ignored, so the activity ends only when a result is delivered.
 */
package com.dorrotro.android.client.asm.core.uaf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;

import com.dorrotro.android.client.utils.ActivityTracker;
import com.dorrotro.android.client.utils.Logger;

public class AsmActivity extends Activity {

    private static final String ACTIVITY_ID = "activityId";
    private static final String PROCESS_ID = "processId";
    private static final String TAG = AsmActivity.class.getSimpleName();
    /**
     * Request and response share the same extra key, "message".
     */
    public static final String UAF_REQUEST_INTENT_EXTRA_ID = "message";
    public static final String UAF_RESPONSE_INTENT_EXTRA_ID = "message";
    /**
     * Id this instance is registered under with ActivityTracker; it is saved in
     * onSaveInstanceState so a recreated instance keeps it.
     */
    private int mActivityId;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String msg = intent.getStringExtra(UAF_REQUEST_INTENT_EXTRA_ID);

        // Non-null only when the activity was started with startActivityForResult; the package
        // name found here is passed to the processor as the caller.
        ComponentName callingActivityComponentName = getCallingActivity();

        String callingPkgName = null;

        if (callingActivityComponentName != null) {
            callingPkgName = callingActivityComponentName.getPackageName();
        }

        if (callingPkgName == null || callingPkgName.equals("")) {

            // If we cannot obtain the caller's package name, the request is rejected
            Logger.e(TAG, "Cannot obtain calling package name. ASM must be called via startActivityForResult.");
            // Returns before registering with the tracker, so mActivityId keeps its default 0 when
            // onDestroy later passes it to onDestroyActivity.
            sendResultBack(Activity.RESULT_CANCELED, "Cannot obtain calling package name. ASM must be called via startActivityForResult.");
            return;
        }

        Logger.i(TAG, "Received request via Intent: " + msg);

        // A saved bundle can outlive the process; if the saved pid (e.g. 1234) differs from the
        // current one (e.g. 5678), the earlier task died with it, so processing starts again under
        // a new id.
        if (savedInstanceState == null || savedInstanceState.getInt(PROCESS_ID) != Process.myPid()) {
            // Created for the first time, or again in a new process where the task died with the
            // old one - start processing
            mActivityId = ActivityTracker.getActivityTracker().generateActivityId();
            ActivityTracker.getActivityTracker().onCreateActivity(mActivityId, this);
            // Runs on the shared thread pool rather than the default serial executor, so one slow
            // request does not queue behind others.
            new MessageProcessorTask(msg, callingPkgName, mActivityId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        } else {
            // Activity is recreated - register it again under the saved id
            mActivityId = savedInstanceState.getInt(ACTIVITY_ID);
            // No new task is started here; the task already running posts its result to this id.
            ActivityTracker.getActivityTracker().onCreateActivity(mActivityId, this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the id so the tracker stops referring to this destroyed instance.
        ActivityTracker.getActivityTracker().onDestroyActivity(mActivityId);
    }

    @Override
    public void onBackPressed() {
        // Do nothing. AsmActivity is closed only once request processing has finished.
    }

    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(ACTIVITY_ID, mActivityId);
        savedInstanceState.putInt(PROCESS_ID, Process.myPid());
    }

    /**
     * Used only on the rejection path; normal results go through the tracker instead.
     */
    private void sendResultBack(final int resultCode, final String message) {

        Intent intent = new Intent();

        if (message != null) {
            intent.putExtra(UAF_RESPONSE_INTENT_EXTRA_ID, message);
        }

        Logger.i(TAG, "Send response back via Intent (result=" + resultCode + "): " + message);
        setResult(resultCode, intent);
        finish();
    }

    /**
     * Static nested class, so it holds no implicit reference to an outer activity; it reaches the
     * UI through mActivityId.
     */
    public static final class MessageProcessorTask extends AsyncTask<AsmActivity, Void, String> {

        private String mRequest;
        private String mCallerName;
        private final int mActivityId;

        public MessageProcessorTask(String request, String callerName, int activityId) {
            super();
            mRequest = request;
            mCallerName = callerName;
            mActivityId = activityId;
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(AsmActivity... activity) {
            // onCreate passes exactly one activity, the instance that started the task.
            AsmActivity currentActivity = activity[0];
            String result = null;
            try {
                // Any exception leaves result null, which is reported as RESULT_CANCELED without
                // a "message" extra.
                result = AsmFactory.createAsmInstance(currentActivity.getApplicationContext()).process(mRequest, currentActivity, mCallerName);
            } catch (Exception ex) {
                Logger.e(TAG, "Asm request processing failed on request: " + mRequest, ex);
            }

            return result;
        }

        @Override
        protected final void onPostExecute(String result) {
            super.onPostExecute(result);

            Intent intent = new Intent();

            if (result != null) {
                intent.putExtra(UAF_RESPONSE_INTENT_EXTRA_ID, result);
            }

            // A failed request (no result) is reported as RESULT_CANCELED.
            int resultCode = result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
            Logger.i(TAG, "Send response back via Intent (result=" + resultCode + "): " + result);
            ActivityTracker.SetResultUpdater updater = new ActivityTracker.SetResultUpdater(resultCode, intent);
            // Hands the result code and intent to whichever activity is registered under
            // mActivityId at this moment, which may be a recreated instance.
            ActivityTracker.getActivityTracker().updateActivity(mActivityId, updater);
        }
    }
}
