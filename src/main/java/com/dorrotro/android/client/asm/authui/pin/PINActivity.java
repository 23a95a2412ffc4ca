/*
 * Runs a PIN pad screen for three flows: creating a PIN, checking a PIN, and changing a PIN. The
 * screen is launched through ActivityStarter. onCreate reads the ACTION ordinal and the incoming
 * params to choose the first PINProcessorState, the verifier and the anti-hammering callback, then
 * overlays any saved state. PinPad reports each entry to the inner PinProcessor. Its onEnter
 * checks or stores the PIN in pinsMap, keyed by the state it was typed in, moves to the next state
 * and rebuilds the pad through updatePinPad. finishWithResult turns the outcome into out params on
 * the launching intent and closes the screen.
 */
package com.dorrotro.android.client.asm.authui.pin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;

import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.authui.pin.pinpad.PinManageProcess;
import com.dorrotro.android.client.asm.authui.pin.pinpad.PinPad;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.UVTMatcherInParams;
import com.dorrotro.android.client.asm.sdk.UVTMatcherOutParams;
import com.dorrotro.android.client.utils.ActivityStarter;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.ShowWhenLocked;
import com.dorrotro.android.uaf.UVTHelper;

import java.util.HashMap;

public class PINActivity extends Activity {
    private static final String logTag = PINActivity.class.getSimpleName();
    /**
     * Intent extra that PINMatcher sets when the showWhenLocked extension is present; onCreate
     * then calls ShowWhenLocked.enable.
     */
    public static final String KEY_SHOW_WHEN_LOCKED = "KEY_SHOW_WHEN_LOCKED";

    /**
     * Every path in onEnter either sets a new state and rebuilds or resets the pad, or ends in
     * finishWithResult.
     */
    class PinProcessor implements PinManageProcess {
        @Override
        public void onEnter(String pin) {

            switch (state) {
                case UI_ID_CHECKPIN : {
                    // Keeps the current state, then parks state at UI_ID_MAX while the PIN is
                    // verified. The inner switch runs on this copy, so in this block only its
                    // UI_ID_CHECKPIN branch is taken.
                    PINProcessorState prevState = state;

                    // The outer switch has no UI_ID_MAX case, so an onEnter that arrives while
                    // parked here does nothing.
                    state = PINProcessorState.UI_ID_MAX;
                    boolean succeeded = verifier.verifyPIN(pin.getBytes(Charsets.utf8Charset));
                    IMatcher.RESULT result = succeeded ? IMatcher.RESULT.SUCCESS : IMatcher.RESULT.MISMATCH;
                    if (result == IMatcher.RESULT.SUCCESS) {
                        succeeded = true;
                        antiHammeringCallback.resetFailedCount();
                    } else {
                        Logger.e(logTag, "PIN Match operation failed ; state: " + prevState);
                        succeeded = false;
                        // Either the callback's boolean or the local cap ends the flow. With
                        // maxAttempts at 10, a stored count of 10 finishes with TOOMANYATTEMPTS
                        // even when the callback returned false.
                        boolean failed = antiHammeringCallback.incrementFailedCount();
                        // Cached so that showFailureInfo can choose its message from the latest
                        // count.
                        failedCount = antiHammeringCallback.getFailedCount();
                        if(failed || failedCount >= maxAttempts) {
                            Logger.e(logTag, "Antihammering test failed");
                            // finishWithResult maps this string to RESULT.TOOMANYATTEMPTS.
                            processor.finishWithResult("TOO_MANY_ATTEMPT");
                            return;
                        }
                    }

                    switch (prevState) {
                        case UI_ID_CHECKPIN:
                            if (succeeded) {
                                Logger.i(logTag, "auth pin succeed");
                                // The PIN is passed only so that finishWithResult sees a non-empty
                                // string and reports SUCCESS; the PIN itself is not put into the
                                // out params.
                                processor.finishWithResult(pin);
                            } else {
                                Logger.i(logTag, "auth pin failed");
                                showFailureInfo();
                                // Leaves the UI_ID_MAX park so that the next entry is verified
                                // again on the same pad.
                                state = PINProcessorState.UI_ID_CHECKPIN;
                                pinPad.reset();
                            }
                            break;

                        case UI_ID_CHANGEPIN:
                            if (succeeded) {
                                Logger.i(logTag, "begin to new pin 1");
                                // The verified old PIN is stored under UI_ID_CHANGEPIN. NEW2 later
                                // passes it to changePin, and finishWithResult checks that it is
                                // there.
                                pinsMap.put(prevState, pin);
                                state = PINProcessorState.UI_ID_CHANGEPIN_NEW1;
                                updatePinPad();
                            } else {
                                showFailureInfo();
                                state = PINProcessorState.UI_ID_CHANGEPIN;
                                Logger.i(logTag, "confirm pin failed");
                                pinPad.reset();
                            }
                            break;
                    }

                    break;
                }

                case UI_ID_CHANGEPIN : {
                    // Same verify-and-count steps as the check case; in this block only the
                    // UI_ID_CHANGEPIN branch of the inner switch is reached.
                    PINProcessorState prevState = state;

                    state = PINProcessorState.UI_ID_MAX;
                    boolean succeeded = verifier.verifyPIN(pin.getBytes(Charsets.utf8Charset));
                    IMatcher.RESULT result = succeeded ? IMatcher.RESULT.SUCCESS : IMatcher.RESULT.MISMATCH;
                    if (result == IMatcher.RESULT.SUCCESS) {
                        succeeded = true;
                        antiHammeringCallback.resetFailedCount();
                    } else {
                        Logger.e(logTag, "PIN Match operation failed ; state: " + prevState);
                        succeeded = false;
                        boolean failed = antiHammeringCallback.incrementFailedCount();
                        failedCount = antiHammeringCallback.getFailedCount();
                        if(failed || failedCount >= maxAttempts) {
                            Logger.e(logTag, "Antihammering test failed");
                            processor.finishWithResult("TOO_MANY_ATTEMPT");
                            return;
                        }
                    }

                    switch (prevState) {
                        case UI_ID_CHECKPIN:
                            if (succeeded) {
                                Logger.i(logTag, "auth pin succeed");
                                processor.finishWithResult(pin);
                            } else {
                                Logger.i(logTag, "auth pin failed");
                                showFailureInfo();
                                state = PINProcessorState.UI_ID_CHECKPIN;
                                pinPad.reset();
                            }
                            break;

                        case UI_ID_CHANGEPIN:
                            if (succeeded) {
                                Logger.i(logTag, "begin to new pin 1");
                                pinsMap.put(prevState, pin);
                                state = PINProcessorState.UI_ID_CHANGEPIN_NEW1;
                                updatePinPad();
                            } else {
                                showFailureInfo();
                                state = PINProcessorState.UI_ID_CHANGEPIN;
                                Logger.i(logTag, "confirm pin failed");
                                pinPad.reset();
                            }
                            break;
                    }

                    break;
                }

                case UI_ID_CREATEPIN : {
                    Logger.i(logTag, "begin to confirm pin");
                    // The first entry is kept under UI_ID_CREATEPIN so that the confirm step can
                    // compare against it.
                    pinsMap.put(state, pin);
                    state = PINProcessorState.UI_ID_CREATEPIN_CONF;
                    updatePinPad();
                    break;
                }

                case UI_ID_CREATEPIN_CONF : {
                    // On a mismatch the flow goes back to the first entry with a new pad and a
                    // "PINs don't match" hint; the next first entry overwrites the stored one.
                    if (!pinsMap.get(PINProcessorState.UI_ID_CREATEPIN).equals(pin)) {
                        Logger.i(logTag, "confirm pin failed");
                        state = PINProcessorState.UI_ID_CREATEPIN;
                        updatePinPad();
                        pinPad.setInfoText(PINActivity.this, getString(R.string.nnl_asm_pin_pins_dont_match));
                    } else {
                        Logger.i(logTag, "create new pin succeed");
                        // Parked so that further input is ignored while enrollment runs.
                        state = PINProcessorState.UI_ID_MAX;
                        try {
                            // If enrollPIN throws AsmException, finishWithResult(null) reports
                            // CANCEL instead of SUCCESS.
                            verifier.enrollPIN(pin.getBytes(Charsets.utf8Charset));
                            finishWithResult(pin);
                        } catch (AsmException e) {
                            Logger.e(logTag, "PIN enrollment failed");
                            finishWithResult(null);
                            break;
                        }

                        break;
                    }
                    break;
                }

                case UI_ID_CHANGEPIN_NEW1: {
                    Logger.i(logTag, "begin to new pin 2");
                    pinsMap.put(state, pin);
                    state = PINProcessorState.UI_ID_CHANGEPIN_NEW2;
                    updatePinPad();
                    break;
                }

                case UI_ID_CHANGEPIN_NEW2: {
                    // A mismatch with the first new PIN loops back to NEW1, which asks for both
                    // new entries again; the verified old PIN stays in pinsMap.
                    if (!pinsMap.get(PINProcessorState.UI_ID_CHANGEPIN_NEW1).equals(pin)) {
                        Logger.i(logTag, "change pin failed");
                        state = PINProcessorState.UI_ID_CHANGEPIN_NEW1;
                        updatePinPad();
                        pinPad.setInfoText(PINActivity.this, getString(R.string.nnl_asm_pin_pins_dont_match));
                    } else {
                        // Passes the old PIN verified in UI_ID_CHANGEPIN and the confirmed new
                        // PIN, both as UTF-8 bytes. A false return finishes with null, which
                        // becomes CANCEL.
                        if (verifier.changePin(pinsMap.get(PINProcessorState.UI_ID_CHANGEPIN).getBytes(Charsets.utf8Charset), pin.getBytes(Charsets.utf8Charset))) {
                            Logger.i(logTag, "change pin succeed");
                            finishWithResult(pin);
                        } else {
                            Logger.i(logTag, "change pin failed");
                            finishWithResult(null);
                        }
                    }
                    break;
                }
            }
        }

        @Override
        public void onCancel() {
            // finishWithResult maps the empty string to RESULT.CANCEL.
            finishWithResult("");
        }

        /**
         * Maps the string outcome to a RESULT: null or empty gives CANCEL, "CHANGE_TOKEN_TEXT"
         * gives CHANGE_AUTHENTICATOR, "TOO_MANY_ATTEMPT" gives TOOMANYATTEMPTS (both compared
         * ignoring case), and any other string gives SUCCESS. A result is set only in the Started
         * state; in the other states the screen just finishes.
         */
        private void finishWithResult(String pin) {
            if (ActivityStarter.getState(getIntent()) == ActivityStarter.State.Started) {
                IMatcher.RESULT result;
                if (pin == null || pin.length() == 0) {
                    result = IMatcher.RESULT.CANCEL;
                } else {
                    if ("CHANGE_TOKEN_TEXT".equalsIgnoreCase(pin)) {
                        result = IMatcher.RESULT.CHANGE_AUTHENTICATOR;
                    } else {
                        if("TOO_MANY_ATTEMPT".equalsIgnoreCase(pin)) {
                            result = IMatcher.RESULT.TOOMANYATTEMPTS;
                        } else {
                            result = IMatcher.RESULT.SUCCESS;
                        }
                    }
                }

                if (!isChangePin) {
                    // For check and create flows a UVT built from the AAID and the final challenge
                    // goes with every result, CANCEL included.
                    byte[] uvt = new UVTHelper(inParams.getAAID(), inParams.getFinalChallenge()).createUVT();
                    UVTMatcherOutParams outParams = new UVTMatcherOutParams(result, null, null, uvt);
                    ActivityStarter.setResult(getIntent(), outParams);
                } else {
                    // With no old PIN stored, any result becomes CANCEL. For example,
                    // TOOMANYATTEMPTS during the old-PIN step turns into CANCEL, because
                    // UI_ID_CHANGEPIN is stored only after a successful check.
                    if (pinsMap.get(PINProcessorState.UI_ID_CHANGEPIN) == null || pinsMap.get(PINProcessorState.UI_ID_CHANGEPIN).length() == 0) {
                        result = IMatcher.RESULT.CANCEL;
                    }

                    IMatcher.MatcherSettingsOutParams outParams = new IMatcher.MatcherSettingsOutParams(result);
                    ActivityStarter.setResult(getIntent(), outParams);
                }
            } else if (ActivityStarter.getState(getIntent()) == ActivityStarter.State.New) {
                throw new IllegalStateException("Illegal AsctivityStarter state, should call AsctivityStarter.setActivity first");
            }
            // Clearing processor stops onPause, onBackPressed and updatePinPad from calling
            // onCancel again after finish.
            processor = null;
            finish();
        }

        @Override
        public void onKeyDown() {
            // Each keystroke pushes back the ActivityStarter timeout.
            ActivityStarter.resetTimeout(getIntent());
        }
    }

    private NNLPINVerifier verifier;

    /**
     * PINs entered so far, keyed by the state each was typed in. The map is saved and restored as
     * a Serializable when the activity is recreated.
     */
    private HashMap<PINProcessorState, String> pinsMap = new HashMap<PINProcessorState, String>();
    /**
     * UI_ID_MAX accepts no input; onCreate replaces it with the first state of the flow.
     */
    private PINProcessorState state = PINProcessorState.UI_ID_MAX;
    private UVTMatcherInParams inParams;
    private final String stateKey = "STATE";
    private final String pinsMapKey = "PINSMAP";
    /**
     * onPause cancels only after this is set, that is, once the window has been attached.
     */
    private boolean attached = false;
    private PinProcessor processor = null;
    private PinPad pinPad = null;
    /**
     * Makes the AUTH_PIN pad show as REG_PIN for the REGISTER flow.
     */
    private boolean isRegistration = false;
    /**
     * Set when the incoming data is settings params; finishWithResult then returns
     * MatcherSettingsOutParams instead of UVT out params.
     */
    private boolean isChangePin = false;
    /**
     * Stays at -1 until onCreate reads it from the anti-hammering callback.
     */
    private int failedCount = -1;
    /**
     * Local cap checked next to the callback's own answer.
     */
    private final int maxAttempts = 10;
    private IMatcher.IAntiHammeringCallback antiHammeringCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getBooleanExtra(KEY_SHOW_WHEN_LOCKED, false)) {
            ShowWhenLocked.enable(this);
        }

        Intent intent = getIntent();
        // A missing extra defaults to MAX, which reaches an ERRORAUTH exit in either branch below.
        int id = intent.getIntExtra("ACTION", PINMatcher.ACTION.MAX.ordinal());
        PINMatcher.ACTION inParamState = PINMatcher.ACTION.values()[id];

        switch(ActivityStarter.getState(intent)) {
            // A recreated activity (Started) is initialised from the same params as a fresh one;
            // its state and PIN entries then come from savedInstanceState below.
            case New:
            case Started: {
                // Fresh or recreated activity, initialize it from the incoming params
                ActivityStarter.setActivity(this, intent);
                try {
                    // The cast throws ClassCastException when the screen was started from
                    // settings(); the catch branch then runs the PIN-change flow.
                    inParams = (UVTMatcherInParams) ActivityStarter.getIncomingData(getIntent());

                    if (inParamState == PINMatcher.ACTION.ENROLL) {
                        state = PINProcessorState.UI_ID_CREATEPIN;
                    } else if (inParamState == PINMatcher.ACTION.IDENTIFY || inParamState == PINMatcher.ACTION.REGISTER) {
                        state = PINProcessorState.UI_ID_CHECKPIN;
                        isRegistration = inParamState == PINMatcher.ACTION.REGISTER;
                    } else {
                        Logger.e(logTag, "Unexpected State");
                        ActivityStarter.setResult(getIntent(), new UVTMatcherOutParams(IMatcher.RESULT.ERRORAUTH, null, null, null));
                        finish();
                        return;
                    }
                    antiHammeringCallback = inParams.getAntiHammeringCallback();
                    failedCount = antiHammeringCallback.getFailedCount();
                    verifier = new NNLPINVerifier(inParams.getAAID(), this);
                } catch (ClassCastException e) {
                    Logger.i(logTag,"failed to get MatcherInParams, check for PINChangeInParams ");
                    IMatcher.MatcherSettingsInParams settingsParams = (IMatcher.MatcherSettingsInParams) ActivityStarter.getIncomingData(getIntent());
                    isChangePin = true;

                    if (inParamState == PINMatcher.ACTION.MANAGE) {
                        state = PINProcessorState.UI_ID_CHANGEPIN;
                        antiHammeringCallback = settingsParams.getAntiHammeringCallback();
                        failedCount = antiHammeringCallback.getFailedCount();
                        verifier = new NNLPINVerifier(settingsParams.getAAID(), this);
                    } else {
                        Logger.e(logTag, "Unexpected State, expected Manage State");
                        ActivityStarter.setResult(getIntent(), new IMatcher.MatcherSettingsOutParams(IMatcher.RESULT.ERRORAUTH));
                        finish();
                        return;
                    }
                }
                break;
            }

            // A screen recreated after it completed finishes without setting a new result.
            case Completed:
                Logger.e(logTag, "Activity had been recreated in Completed state and will be finished.");
                finish();
                return;
        }

        Logger.i(logTag, "onCreate: " + inParamState);
        Logger.e(logTag, "State: , isReg: " + state.name() + " " + isRegistration + " inParamState: " + inParamState.name());

        // Saved values override the first state chosen above, so a recreated screen continues at
        // the step it had reached.
        if(savedInstanceState != null) {
            state = (PINProcessorState)savedInstanceState.getSerializable(stateKey);
            pinsMap = (HashMap<PINProcessorState, String>)savedInstanceState.getSerializable(pinsMapKey);
        }

        processor = new PinProcessor();
        updatePinPad();
        // On a fresh start savedInstanceState is null and is passed to the pad as it is.
        pinPad.onRestoreState(savedInstanceState);
    }

    /**
     * Builds a new PinPad for the pad type of the current state, the screen orientation and the
     * verifier's PIN length. A null state or INVALID_TYPE (UI_ID_MAX) cancels the flow instead.
     */
    private void updatePinPad() {
        Logger.i(logTag, "updatePinpad( State = " + state + ")");

        if(state != null && state.getPinPadType(isRegistration) != PinPad.TYPE.INVALID_TYPE) {
            pinPad = new PinPad(this, processor, state.getPinPadType(isRegistration), getResources().getConfiguration().orientation, verifier.getPinLength());
        } else {
            if (processor != null) {
                processor.onCancel();
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        Logger.v(logTag, "onAttachedToWindow");
        attached = true;
        super.onAttachedToWindow();
    }

    /**
     * The pad is rebuilt for the new orientation. Typed input is carried over through a temporary
     * bundle that is saved before the rebuild and restored after it.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Bundle icicle = new Bundle();
        pinPad.onSaveState(icicle);
        updatePinPad();
        pinPad.onRestoreState(icicle);
    }

    @Override
    public void onPause() {
        Logger.v(logTag, "onPause");

        // Leaving a screen that was already shown cancels the flow, so the caller gets CANCEL.
        if (processor != null && attached) {
            processor.onCancel();
        }

        super.onPause();
    }

    /**
     * super is not called; the screen closes through onCancel and finishWithResult, which set the
     * result first.
     */
    @Override
    public void onBackPressed() {
        Logger.v(logTag, "onBackPressed");
        if (processor != null) {
            processor.onCancel();
        }
    }


    /**
     * Chooses feedback from failedCount. Below 5 the pad shows a plain invalid-PIN text; at 6 or 8
     * it shows a text with the count. At 5, 7 and 9 an alert is shown instead and the pad text is
     * cleared. At maxAttempts no text is shown.
     */
    private void showFailureInfo() {
        String infoText = null;

        if(failedCount >= 5) {
            infoText = String.format(getResources().getString(R.string.nnl_asm_pin_invalid_pin_with_number), Integer.valueOf(failedCount));
        } else {
            infoText = getString(R.string.nnl_asm_pin_msg_invalid_pin);
        }

        if(failedCount == 9) {
            showAlert(getString(R.string.nnl_asm_pin_alert_message_before_last_attempt));
            infoText = null;
        } else if (failedCount == 7) {
            showAlert(getString(R.string.nnl_asm_pin_antihammering_alert_message));
            infoText = null;
        } else if(failedCount == 5) {
            showAlert(infoText);
            infoText = null;
        } else if (failedCount == maxAttempts) {
            infoText = null;
        }

        pinPad.setInfoText(this, infoText);
    }

    /**
     * The alert cannot be cancelled by touching outside it; its only button, OK, just dismisses
     * it.
     */
    private void showAlert(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.nnl_asm_pin_alert);
        builder.setMessage(msg).setCancelable(false)
                .setPositiveButton(getString(R.string.nnl_asm_pin_ok), null);

        AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads these values back under the same keys.
        outState.putSerializable(stateKey, state);
        outState.putSerializable(pinsMapKey, pinsMap);
        pinPad.onSaveState(outState);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch also pushes back the ActivityStarter timeout.
        ActivityStarter.resetTimeout(getIntent());
        return super.onTouchEvent(event);
    }

    /**
     * Each state carries the pad type it shows; UI_ID_MAX maps to INVALID_TYPE, which updatePinPad
     * treats as a cancel.
     */
    enum PINProcessorState {
        UI_ID_CREATEPIN         (PinPad.TYPE.CREATE_PIN),
        UI_ID_CREATEPIN_CONF    (PinPad.TYPE.CONFIRM_PIN),
        UI_ID_CHECKPIN          (PinPad.TYPE.AUTH_PIN),
        UI_ID_CHANGEPIN         (PinPad.TYPE.OLD_PIN),
        UI_ID_CHANGEPIN_NEW1    (PinPad.TYPE.NEW_PIN_1),
        UI_ID_CHANGEPIN_NEW2    (PinPad.TYPE.NEW_PIN_2),
        UI_ID_MAX               (PinPad.TYPE.INVALID_TYPE);

        PINProcessorState(PinPad.TYPE pinPadType) {
            this.pinPadType = pinPadType;
        }

        private final PinPad.TYPE pinPadType;

        /**
         * Registration reuses the check state but shows the REG_PIN pad.
         */
        public final PinPad.TYPE getPinPadType(boolean isRegistration) {
            if(pinPadType == PinPad.TYPE.AUTH_PIN && isRegistration) {
                return PinPad.TYPE.REG_PIN;
            }

            return pinPadType;
        }
    }
}
