/*
 * Shows a fingerprint dialog that listens through FpUiHandler and records a single outcome in
 * result. Button clicks and handler callbacks set result and call dismiss. Dismissing removes the
 * fragment, and its onPause stops listening and hands result and the authentication result to
 * FpActivity.onCompleted. The setters must run before onCreateView, which reads their values to
 * build the dialog.
 */
package com.dorrotro.android.client.asm.authui.fps;

import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.utils.Logger;

public class FpAuthUiFragment extends DialogFragment implements TextView.OnEditorActionListener, FpUiHandler.Callback {

    private static final String TAG = FpAuthUiFragment.class.getSimpleName();

    private Button fallbackButton = null;

    private FpUiHandler uiHandler = null;
    private FingerprintManager.CryptoObject cryptoObject = null;
    private String descriptionText = null;
    private String fallbackTitle = null;

    /**
     * CANCEL is the default, so a dismissal with no recorded event reports a cancel.
     */
    private IMatcher.RESULT result = IMatcher.RESULT.CANCEL;
    private FingerprintManager.AuthenticationResult authenticationResult = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom dialog theme is applied only above LOLLIPOP, from API 22.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            setStyle(DialogFragment.STYLE_NORMAL, R.style.NativeFpsDialogTheme);
        }

        // Retained across activity recreation, so cryptoObject, texts and result survive a
        // configuration change.
        setRetainInstance(true);
    }

    public void setFallbackTitle(String fallbackTitle)
    {
        this.fallbackTitle = fallbackTitle;
    }

    public void setDescriptionText(String descriptionText)
    {
        this.descriptionText = descriptionText;
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject)
    {
        this.cryptoObject = cryptoObject;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String title = getString(R.string.nnl_asm_native_fps_title);

        View v = inflater.inflate(R.layout.nnl_asm_native_fps_dialog_container, container, false);

        View fingerprintContent = v.findViewById(R.id.fingerprint_container);

        Button cancelButton = (Button) v.findViewById(R.id.ok_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                FpAuthUiFragment.this.result = IMatcher.RESULT.CANCEL;
                dismiss();
            }
        });

        // Without a crypto object nothing listens and result becomes USER_NOT_ENROLLED; pressing
        // the button still reports CANCEL because its listener overwrites result.
        if (cryptoObject == null) {
            result = IMatcher.RESULT.USER_NOT_ENROLLED;
            ((TextView)fingerprintContent.findViewById(R.id.fingerprint_status)).setText(R.string.nnl_asm_native_fps_no_fp_template);
            cancelButton.setText(R.string.nnl_asm_native_fps_ok);
            descriptionText = getString(R.string.nnl_asm_native_fps_error_description);
        }
        else {
            cancelButton.setText(R.string.nnl_asm_native_fps_cancel);
            // A blank or missing title leaves fallbackButton null, which also disables the reveal
            // in onAuthenticationFailed.
            if (fallbackTitle != null && !fallbackTitle.trim().isEmpty()) {
                fallbackButton = (Button) v.findViewById(R.id.fallback_button);
                fallbackButton.setText(fallbackTitle);

                fallbackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FpAuthUiFragment.this.result = IMatcher.RESULT.FALLBACK;
                        dismiss();
                    }
                });
            }
            // A supplied description means transaction text, so the title switches to the
            // transaction title and the text takes the transaction color.
            if (descriptionText == null) {
                descriptionText = getString(R.string.nnl_asm_native_fps_fingerprint_description);
            } else {
                title = getString(R.string.nnl_asm_native_fps_trans_title);
                ((TextView)fingerprintContent.findViewById(R.id.fingerprint_description)).setTextColor(ContextCompat.getColor(getActivity(), R.color.transaction_text_color));
            }

            uiHandler = new FpUiHandler((ImageView) v.findViewById(R.id.fingerprint_icon),
                    (TextView) v.findViewById(R.id.fingerprint_status), this);
            // Listening starts when the view is built; events come back through the Callback
            // methods below.
            uiHandler.startListening(cryptoObject);
        }

        getDialog().setTitle(title);

        ((TextView) fingerprintContent.findViewById(R.id.fingerprint_description)).setText(descriptionText);

        return v;
    }

    @Override
    public void onPause() {
        Logger.v(TAG, "onPause");
        super.onPause();

        // if the activity has not been attached to its window, don't attempt to report the result.
        if (!((FpActivity)getActivity()).mAttachedToWindow) {
            return;
        }

        if (null != uiHandler) {
          uiHandler.stopListening();
        }

        ((FpActivity)getActivity()).onCompleted(result, authenticationResult);

        dismiss();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Consumes the GO action and lets every other action pass through.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            return true;
        }
        return false;
    }

    @Override
    public void onAuthenticated(FingerprintManager.AuthenticationResult authenticationResult) {
        if(null != getActivity()) {
            ((FpActivity) getActivity()).resetInactivityTimer();
        }

        // The AuthenticationResult is kept so onPause can pass its crypto object to FpActivity,
        // which turns a success without one into ERRORAUTH.
        result = IMatcher.RESULT.SUCCESS;
        this.authenticationResult = authenticationResult;

        dismiss();
    }

    @Override
    public void onError(int errInt) {
        if(null != getActivity()) {
            ((FpActivity) getActivity()).resetInactivityTimer();
        }

        // Temporary and permanent lockouts both map to USER_LOCKOUT; every other error code maps
        // to ERRORAUTH.
        if(errInt == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT || errInt == FpMatcher.FINGERPRINT_ERROR_LOCKOUT_PERMANENT)
            result = IMatcher.RESULT.USER_LOCKOUT;
        else
            result = IMatcher.RESULT.ERRORAUTH;

        dismiss();
    }

    @Override
    public void onAuthenticationFailed() {

        if(null != getActivity()) {
            ((FpActivity) getActivity()).resetInactivityTimer();
        }

        if (fallbackButton != null) {
            fallbackButton.setVisibility(View.VISIBLE);
        }
    }
}
