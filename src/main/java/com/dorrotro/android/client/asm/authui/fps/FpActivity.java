/*
 * Hosts the fingerprint dialog as a transient activity started through ActivityStarter and reports
 * its outcome back through the same helper. onCreate reads the action, transaction text, fallback
 * text and lock-screen flag from the intent, takes the Signature and lockout flag from the
 * incoming FpMatcher.ActivityParams, and then either reports a lockout or shows FpAuthUiFragment.
 * The fragment's callbacks, back presses and pauses all funnel into onCompleted, which stores a
 * result while the ActivityStarter state is Started and then finishes. The public
 * mAttachedToWindow flag is shared with the fragment to decide whether a pause should report
 * anything.
 */
package com.dorrotro.android.client.asm.authui.fps;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;

import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.utils.ActivityStarter;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.ShowWhenLocked;

import java.security.Signature;

public class FpActivity extends Activity {

    /**
     * Intent extra keys the caller uses to pass the action ordinal, transaction text and
     * lock-screen flag.
     */
    public static final String KEY_FPS_ACTION = "FPS_ACTION";
    public static final String KEY_IN_TRANSACTION_TEXT = "TRANS_TEXT";
    public static final String KEY_SHOW_WHEN_LOCKED = "KEY_SHOW_WHEN_LOCKED";

    public static final String KEY_FALLBACK_TEXT = "KEY_FALLBACK_TEXT";
    private String fallbackText = null;

    /**
     * Public because FpAuthUiFragment reads it in its own onPause; pauses are reported only after
     * the window is attached.
     */
    public boolean mAttachedToWindow = false;

    /**
     * ACTION_MAX acts as the sentinel for a missing or unset action.
     */
    public enum FPS_ACTION  {
        REGISTER,
        AUTHENTICATE,
        ACTION_MAX
    }

    private static final String TAG = FpActivity.class.getSimpleName();

    private Signature signature;
    private FPS_ACTION action;
    private String transactionText = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fallbackText = getIntent().getStringExtra(KEY_FALLBACK_TEXT);

        if(getIntent().getBooleanExtra(KEY_SHOW_WHEN_LOCKED, false)) {
            // Applied before setContentView so the window can show over the lock screen.
            ShowWhenLocked.enable(this);
        }

        setContentView(R.layout.nnl_asm_native_fps_activity_main);

        Intent startIntent = getIntent();

        switch (ActivityStarter.getState(startIntent)) {
            case New:
            {
                // started via Intent
                ActivityStarter.setActivity(this, startIntent);
                // A missing extra defaults to ACTION_MAX's ordinal; a value of 1 maps to
                // AUTHENTICATE, and an integer outside 0..2 throws ArrayIndexOutOfBoundsException.
                action = FPS_ACTION.values()[getIntent().getIntExtra(KEY_FPS_ACTION, FPS_ACTION.ACTION_MAX.ordinal())];
                // Ends setup here without showing the fragment or reporting a result.
                if (FPS_ACTION.ACTION_MAX.equals(action)) return;

                transactionText = startIntent.getStringExtra(KEY_IN_TRANSACTION_TEXT);
                Logger.d(TAG, "Transaction Text 2: " + transactionText);

                Logger.d(TAG, "Starting Identify and Sign Action");

                // The incoming data must be an FpMatcher.ActivityParams, otherwise the cast throws
                // ClassCastException.
                FpMatcher.ActivityParams fpsActivityParams = (FpMatcher.ActivityParams) ActivityStarter.getIncomingData(getIntent());
                signature = fpsActivityParams.signature;
                if (signature == null) {
                    Logger.e(TAG, "Signature crypto object is null");
                    return;
                }

                // With a lockout, USER_LOCKOUT is reported and the activity finishes without
                // showing any UI.
                if (fpsActivityParams.lockedOut) {
                    Logger.e(TAG, "FPMatcher.UserLockout");

                    onCompleted(IMatcher.RESULT.USER_LOCKOUT, null);

                } else {
                    // show auth fragment
                    showAuthenticationFragment();
                }
            }
            break;
            // A Started state in onCreate means the activity was recreated mid-flow; only this
            // instance is re-registered, since the retained fragment survives.
            case Started:
            {
                ActivityStarter.setActivity(this, startIntent);
            }
            break;
            case Completed:
            {
                // shouldn't get here: since this Activity is transient, we shouldn't get reinstantiated
                // once it completed
                Logger.e(TAG, "Activity had been recreated in Completed state and will be finished.");
                finish();
            }
            break;
        }
    }

    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.i(TAG, "onAttachedToWindow");
        mAttachedToWindow = true;
    }

    /**
     * A SUCCESS with no crypto object is downgraded to ERRORAUTH, so a reported success always
     * carries one. In the Completed state nothing is stored and the activity only finishes, while
     * a New state throws before finish is reached.
     */
    public void onCompleted(IMatcher.RESULT result, FingerprintManager.AuthenticationResult authenticationResult) {
        Logger.d(TAG, "onCompleted, authSuccess = " + result);
        if (ActivityStarter.getState(getIntent()) == ActivityStarter.State.Started) {
            FpMatcher.ActivityStarterResult activityStarterResult = new FpMatcher.ActivityStarterResult();

            activityStarterResult.Result = result;

            if (IMatcher.RESULT.SUCCESS == result) {
                if (authenticationResult != null && authenticationResult.getCryptoObject() != null) {
                    activityStarterResult.cryptoObject = authenticationResult.getCryptoObject();
                } else {
                    activityStarterResult.Result = IMatcher.RESULT.ERRORAUTH;
                    activityStarterResult.cryptoObject = null;
                }
            }

            ActivityStarter.setResult(getIntent(), activityStarterResult);
        } else if (ActivityStarter.getState(getIntent()) == ActivityStarter.State.New) {
            throw new IllegalStateException("Illegal AsctivityStarter state, should call AsctivityStarter.setActivity first");
        }
        finish();
    }

    /**
     * Only request code 0 is handled; a denial merely logs and leaves the activity open.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Logger.d(TAG, "FPS permission granted, performing authentication");
            showAuthenticationFragment();
        } else {
            Logger.d(TAG, "FPS permission not granted");
        }
    }

    @Override
    public void onPause() {
        Logger.v(TAG, "onPause");
        super.onPause();

        // Cancel when paused while still shown and not finishing
        if (!isFinishing() && mAttachedToWindow) {
            onCompleted(IMatcher.RESULT.CANCEL, null);
        }
    }

    @Override
    public void onBackPressed() {
        Logger.v(TAG, "onBackPressed");
        onCompleted(IMatcher.RESULT.CANCEL, null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Called by the fragment on each fingerprint event so the ActivityStarter timeout restarts.
     */
    public void resetInactivityTimer() {
        ActivityStarter.resetTimeout(getIntent());
    }

    private void showAuthenticationFragment() {
        Logger.d(TAG, "showAuthenticationFragment");
        FragmentManager fragmentManager = getFragmentManager();
        // Looking up the tag reuses an existing or retained fragment instead of adding a second
        // dialog.
        FpAuthUiFragment fragment = (FpAuthUiFragment) fragmentManager.findFragmentByTag("FPSFragment");

        if (fragment == null) {
            fragment = new FpAuthUiFragment();
            fragmentManager.beginTransaction().add(fragment, "FPSFragment").commit();
        }

        // Each call wraps the same Signature in a new CryptoObject.
        fragment.setCryptoObject(new FingerprintManager.CryptoObject(signature));
        // Transaction text takes priority; a fallback title is passed only for AUTHENTICATE
        // without transaction text.
        if ( transactionText != null) {
            fragment.setDescriptionText(transactionText);
        } else if (FPS_ACTION.AUTHENTICATE.equals(action)){
            if (fallbackText != null) {
                fragment.setFallbackTitle(fallbackText);
            }
        }
    }
}
