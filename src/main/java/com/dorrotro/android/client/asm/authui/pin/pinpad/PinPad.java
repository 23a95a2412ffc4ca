/*
 * Builds the PIN entry screen on an activity and turns numeric-key presses into PIN text that is
 * handed to a PinManageProcess. Each click first calls onKeyDown. PinView then updates the text
 * field and decides whether the PIN is ready, and if so, onEnter receives the current text.
 * PinView either submits on its own once the maximum length is reached, or, when a confirmation
 * button is shown, enables that button from the minimum length and waits for the enter key.
 */
package com.dorrotro.android.client.asm.authui.pin.pinpad;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrotro.android.client.asm.authui.pin.PinDatabase;
import com.dorrotro.android.client.asm.authui.pin.R;
import com.dorrotro.android.client.utils.AppSDKConfig;

public class PinPad implements View.OnClickListener {
    private final PinManageProcess manageProcess;
    private final PinView pinView;

    /**
     * The layout must be set first, because PinView looks up its views by id in it.
     */
    public PinPad(Activity act, PinManageProcess manageProcess, TYPE type, int orientation, PinDatabase.PinLength pinLength) {
        act.setContentView(orientation == Configuration.ORIENTATION_LANDSCAPE ? R.layout.nnl_asm_pin_ui_landscape : R.layout.nnl_asm_pin_ui);
        this.manageProcess = manageProcess;
        pinView = new PinView(act, type, pinLength);
        NumericKeyboard.setPinPad(act, this);
    }

    @Override
    public void onClick(View v) {
        manageProcess.onKeyDown();
        if (pinView.onKeyPressed(NumericKeyboard.value(v.getId()))) {
            // The zero-delay post runs onEnter after this click callback has returned rather than
            // inside it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    manageProcess.onEnter(pinView.getPinText());
                }
            }, 0);
        }
    }

    /**
     * Null or empty text shows nothing; otherwise a short toast appears, centered vertically.
     */
    public void setInfoText(Activity act, String text) {
        if ((text != null) && (!text.equals(""))) {
            Toast t = Toast.makeText(act.getApplicationContext(), text, Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            t.show();
        }
    }

    public void reset() {
        pinView.clearPinText();
    }

    /**
     * The typed text is saved under CUREDITTEXT and put back by onRestoreState, which ignores a
     * null bundle.
     */
    public void onSaveState(Bundle savedInstanceState) {
        savedInstanceState.putString("CUREDITTEXT", pinView.getPinText());
    }

    public void onRestoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            pinView.setPinText(savedInstanceState.getString("CUREDITTEXT"));
        }
    }


    static class PinView {
        private final EditText pinEditText;
        private final Button confirmButton;
        private final PinDatabase.PinLength pinLength;

        /**
         * The confirmation button appears, disabled, only for CREATE_PIN and CONFIRM_PIN and only
         * when the pinConfirmationButton config flag is true. Only then does the subtitle show the
         * length, as one size when min equals max or otherwise as a range.
         */
        PinView(final Activity act, TYPE type, PinDatabase.PinLength pinLength) {
            this.pinLength = pinLength;

            TextView title = (TextView) act.findViewById(R.id.title);
            title.setText(type.getMessage(act.getBaseContext()));

            if ((type.equals(TYPE.CREATE_PIN) || type.equals(TYPE.CONFIRM_PIN)) && AppSDKConfig.getInstance(act.getBaseContext()).get(AppSDKConfig.Key.pinConfirmationButton).getAsBoolean()) {
                Button button = (Button) act.findViewById(R.id.numeric_keyboard_button_ok);
                button.setVisibility(View.VISIBLE);
                button.setEnabled(false);
                confirmButton = button;

                TextView subTitle = (TextView) act.findViewById(R.id.subTitle);
                if (pinLength.getMin() == pinLength.getMax()) {
                    subTitle.setText(String.format(act.getString(R.string.nnl_asm_pin_size), pinLength.getMin()));
                } else {
                    subTitle.setText(String.format(act.getString(R.string.nnl_asm_pin_range), pinLength.getMin(), pinLength.getMax()));
                }
            } else {
                confirmButton = null;
            }

            pinEditText = (EditText) act.findViewById(R.id.PinText);

            Context context = act.getBaseContext();
            // The cancel view is found by name at runtime; getIdentifier gives 0 when the layout
            // has no cancelBtn, and then no listener is set.
            Integer cancelId = context.getResources().getIdentifier("cancelBtn", "id", context.getPackageName());
            if (cancelId != 0) {
                act.findViewById(cancelId).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        act.finish();
                    }
                });
            }
        }

        private String getPinText() {
            return pinEditText.getText().toString();
        }

        private void setPinText(String sCurText) {
            pinEditText.setText(sCurText);
        }

        private void clearPinText() {
            pinEditText.setText("");
        }

        /**
         * Key codes 10 and 11 are backspace and enter, and every other code is appended as its
         * decimal text. Returns true when the PIN should be submitted.
         */
        private boolean onKeyPressed(final int keyCode) {
            int len = getPinText().length();
            switch (keyCode) {
                default: // number
                    // At the maximum length the digit is dropped and a 150 ms beep plays; the tone
                    // generator is released once that duration has passed.
                    if (len < pinLength.getMax()) {
                        len++;
                        StringBuilder sb = new StringBuilder(pinEditText.getText());
                        sb.append(keyCode);
                        pinEditText.setText(sb);
                    } else {
                        final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
                        pinEditText.postDelayed(toneGenerator::release, 150);
                    }
                    break;
                case 10: // backspace
                    if (len > 0) {
                        StringBuilder sb = new StringBuilder(pinEditText.getText());
                        sb.deleteCharAt(--len);
                        pinEditText.setText(sb);
                    }
                    break;
                // Enter submits at once, whatever the length.
                case 11: // enter
                    return true;
            }
            // Without a confirmation button the PIN submits on reaching the maximum: with min 4
            // and max 6, the sixth digit triggers onEnter. With the button, it is enabled from min
            // digits up, and only enter submits.
            if (confirmButton == null) {
                return len == pinLength.getMax();
            }
            confirmButton.setEnabled(len < pinLength.getMin() ? false : true);
            return false;
        }
    }

    /**
     * Each screen kind maps to a title string resource; INVALID_TYPE has none, so getMessage
     * returns null for it.
     */
    public enum TYPE {
        CREATE_PIN(R.string.nnl_asm_pin_create_pin),
        CONFIRM_PIN(R.string.nnl_asm_pin_retype_pin),
        AUTH_PIN(R.string.nnl_asm_pin_enter),
        REG_PIN(R.string.nnl_asm_pin_link_pin),
        OLD_PIN(R.string.nnl_asm_pin_old_pin),
        NEW_PIN_1(R.string.nnl_asm_pin_new_pin),
        NEW_PIN_2(R.string.nnl_asm_pin_retypenew_pin),
        INVALID_TYPE(-1);

        private final int messageResId;

        TYPE(final int m) {
            messageResId = m;
        }

        public final String getMessage(Context context) {
            return (messageResId != -1) ? context.getResources().getString(messageResId) : null;
        }
    }
}
