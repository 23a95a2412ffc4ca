package com.dorrotro.android.client.asm.spass2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;

import com.dorrotro.android.client.asm.sdk.UVTMatcherInParams;
import com.dorrotro.android.client.utils.ActivityStarter;
import com.dorrotro.android.client.utils.Logger;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

/**
 * Base activity for the Samsung SDK fingerprint dialogs. Results always go back to the caller through "NotifyCaller".
 * 
 */
public abstract class SamsungUIActivityBase extends Activity implements Handler.Callback, SpassFingerprint.IdentifyListener, SpassFingerprint.RegisterListener {
    private static final String TAG = SamsungUIActivityBase.class.getName();

    /**
     * Stays 0 until an identification succeeds.
     */
    public int returnedFingerindex = 0;
    /**
     * Defaults to UI_ID_CREATEPIN. It is overwritten only in the New state.
     */
    protected int currentUIType = UI_ID_CREATEPIN;
    protected String transText = null;
    protected UVTMatcherInParams mMatcherInParams = null;

    /**
     * This may run several times per activity, for example a result followed by onPause during
     * finish(). Only a call made while the state is Started delivers a result. The New state
     * throws, and the activity always finishes otherwise.
     */
    public void NotifyCaller(Integer result, String data) {

        if (ActivityStarter.getState(getIntent()) == ActivityStarter.State.Started) {
            Logger.i(TAG, "NotifyCaller (result=" + result + ", data=" + data + ")");
            FpSamsung.ActivityStarterResult returnval = new FpSamsung.ActivityStarterResult();
            returnval.Result = result;
            // Null data becomes an empty string, so callers can call Data.equals without a null
            // check.
            returnval.Data = data == null ? "" : data;
            ActivityStarter.setResult(getIntent(), returnval);
        }
        else if (ActivityStarter.getState(getIntent()) == ActivityStarter.State.New) {
            throw new IllegalStateException("Illegal AsctivityStarter state, should call AsctivityStarter.setActivity first");
        }

        finish();
    }

    /**************************************************************************************************************
     ** Private Member and Constants    
     **************************************************************************************************************/

    // main instances & status for the activity live cycle
    protected Spass mSpass;

    protected SpassFingerprint mFingerprint;
    protected boolean hasStartedIdentify;
    /** Set while the system's finger registration screen, which pauses this one, is shown. */
    protected boolean isRegisteringFinger;

    public static final String AuthSuccess = "SUCCESS";

    public static final int UI_ID_CREATEPIN = 1;
    public static final int UI_ID_PIN = 2;
    public static final int UI_ID_TRANS = 3;
    public static final int UI_ID_SPASSCHECK = 4;
    public static final String UI_ID = "UI";

    public final static String TRANS_TEXT = "TRANS_TEXT";


    // Result codes returned to the caller
    public static final int SPASSOK = 1;
    /**
     * The values must stay distinct. FpSamsung maps only SPASSOK, CHANGE_TOKEN, CANCELED and
     * NO_MORE_ATTEMPTS, and 0 is used to report SPass as unavailable.
     */
    public static final int PROCESS_FIDO_ERROR = 13;
    public static final int NO_MORE_ATTEMPTS = 14;
    public static final int CHANGE_TOKEN = 15;
    public static final int LINK_CLICKED = 12;
    public static final int CANCELED = 16;

    // Handler message codes
    protected static final int HANDLER_OP_START_IDENTIFY = 1;
    protected static final int HANDLER_OP_ON_READY = 2;
    protected static final int HANDLER_OP_ON_STARTED = 3;

    /**************************************************************************************************************
     ** Activity Lifecycle methods    
     **************************************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i(TAG, "onCreate");

        Intent intent = getIntent();
        switch (ActivityStarter.getState(intent)) {
            // Only the New state reads the intent extras and creates the SPass objects. The
            // incoming data is cast to UVTMatcherInParams and is null for the SPass check.
            case New:
                //if activity was started by ActivityStarter.startActivityForResult
                ActivityStarter.setActivity(this, intent);

                // update current variables
                mMatcherInParams = (UVTMatcherInParams) ActivityStarter.getIncomingData(getIntent());

                // A missing UI_ID means registration.
                currentUIType = getIntent().getIntExtra(UI_ID, UI_ID_CREATEPIN);
                // an authentication with transaction text becomes a transaction UI
                if (currentUIType == UI_ID_PIN) {
                    transText = getIntent().getStringExtra(TRANS_TEXT);

                    // Paragraphs become line breaks before the HTML is reduced to plain text. For
                    // example, "<p>Pay 5</p><p>OK</p>" becomes "<br>Pay 5<br>OK", then three plain
                    // lines.
                    if (transText != null) {
                        currentUIType = UI_ID_TRANS;
                        // Text is html by default
                        transText = transText.replace("<p>", "<br>").replace("</p>", "");
                        transText = Html.fromHtml(transText).toString();
                    }
                }

                // Setup Samsung Fingerprint instances
                try {
                    mFingerprint = new SpassFingerprint(this);
                    mSpass = new Spass();
                    mSpass.initialize(this);
                }
                catch (Exception ex) {
                    Logger.w(TAG, "Failed to Create new instance of fingerprint", ex);
                    // If setup fails, only the SPass check answers here. Other UI types return
                    // without reporting a result.
                    if (currentUIType == UI_ID_SPASSCHECK) {
                        // report that Spass is not available
                        NotifyCaller(0, "");
                    }
                    return;
                }

                // the Spass check only reports whether Spass and its customized dialog are available
                if (currentUIType == UI_ID_SPASSCHECK) {
                    if (mSpass == null) {
                        NotifyCaller(0, "");
                        break;
                    }
                    try {
                        // SPASSOK is reported only with the customized dialog. A device without it
                        // answers 0, which MyAuthenticatorDescriptor treats as SPass unavailable.
                        if (mSpass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT_CUSTOMIZED_DIALOG) == true) {
                            NotifyCaller(SPASSOK, "DEVICE_FINGERPRINT_CUSTOMIZED_DIALOG");
                        }
                        else {
                            NotifyCaller(0, "");
                        }
                    }catch(UnsupportedOperationException e) {
                        Logger.i(TAG,"Fingerprint Service is not supported in the device");
                        NotifyCaller(0, "");
                    }
                }

                break;


            case Started:
                //if activity was recreated after finishing for result and callings on ActivityResult
                ActivityStarter.setActivity(this, intent);
                break;
            case Completed:
                //call finish for this activity and return
                Logger.e(TAG, "Activity had been recreated in Completed state and will be finished.");
                // The result has already gone out, so the activity only finishes and reports
                // nothing more.
                finish();
                break;
        }
    }

    protected void startUIoperation() {
        // With no registered finger, registration comes first. onFinished() then either identifies
        // or cancels.
        if (mFingerprint.hasRegisteredFinger()) {
            startIdentify();
        }
        else {
            isRegisteringFinger = true;
            mFingerprint.registerFinger(this, this);
        }
    }

    /**
     * Sets the 'hasStartedIdentify' and actually start the identification process (SpassFingerprint.startIdentifyWithDialog). Subclasses should override
     * 'startIdentifyImpl' to implement the actual identification.
     */
    public void startIdentify() {
        // This guard keeps a second identify dialog from starting while one is running.
        if (!hasStartedIdentify) {
            hasStartedIdentify = startIdentifyImpl();
        }
        else {
            Logger.w(TAG, "Fingerprint.startIdentify didn't get called because identify action has started.");
        }

    }


    /**
     * RegisterListener callback: identifies once a finger is registered, else reports a cancel.
     */
    public void onFinished() {
        Logger.i(TAG, "RegisterListener.onFinished");
        isRegisteringFinger = false;
        // If the user left registration without adding a finger, the operation ends as CANCELED.
        if (mFingerprint.hasRegisteredFinger()) {
            startIdentify();
        }
        else {
            NotifyCaller(CANCELED, null);

        }
    }

    protected void cancelOperation() {
        Logger.i(TAG, "cancelOperation");
        cancelIdentifyOperation();
        // Identification is cancelled before reporting, because NotifyCaller finishes the
        // activity.
        NotifyCaller(CANCELED, null);

    }

    protected void cancelIdentifyOperation() {
        Logger.i(TAG, "Canceling fingerprint authentication");
        if (mFingerprint != null) {
            if (hasStartedIdentify) {
                Logger.i(TAG, "Calling Fingerprint.cancelIdentify");
                try {
                    mFingerprint.cancelIdentify();
                }
                catch (UnsupportedOperationException e) {
                    Logger.e(TAG, "Failed to cancel fingerprint authentication", e);
                }

                // The flag is cleared even when cancelIdentify throws.
                hasStartedIdentify = false;
            }
            else {
                Logger.i(TAG, "Did not call Fingerprint.cancelIdentify, because identify action has not started.");
            }
        }
        else {
            Logger.e(TAG, "Did not call Fingerprint.cancelIdentify, because mFingerprint is null");
        }
    }

    /******* handleMessage **********/

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {

            case HANDLER_OP_START_IDENTIFY:
                startIdentify();
                break;
            case HANDLER_OP_ON_READY:
                break;
            case HANDLER_OP_ON_STARTED:
        }
        // Returns true, so every message counts as handled.
        return true;
    }

    @Override
    protected void onPause() {
        Logger.i(TAG, "onPause( isFinishing=" + isFinishing());
        // A pause ends the operation as CANCELED, except for the finger registration screen, which
        // hands back to onFinished(). After an earlier NotifyCaller this only takes effect while
        // the state is still Started.
        if (!isRegisteringFinger) {
            NotifyCaller(CANCELED, null);
        }

        super.onPause();
    }

    public abstract void onFinished(int eventStatus);

    public abstract boolean startIdentifyImpl();

    public void onStarted() {
        Logger.i(TAG, "IdentifyListener.onStarted()");
    }


    public void onReady() {
        Logger.i(TAG, "IdentifyListener.onReady()");
    }

    @Override
    public void onBackPressed() {
        Logger.i(TAG, "onBackPressed");
        // Back cancels a running identification and reports CANCELED.
        cancelOperation();
    }


}
