/*
 * Shows fingerprint scan feedback on an icon and a status text and forwards the scan outcome to a
 * Callback. startListening begins a system scan with a new CancellationSignal. stopListening
 * cancels it and sets cancelled, so the error that cancellation produces is not passed on. Help
 * and not-recognized messages appear in the warning colour and revert to the hint after 1600 ms;
 * success, failed attempts and errors go straight to the callback.
 */
package com.dorrotro.android.client.asm.authui.fps;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

public class FpUiHandler extends FingerprintManager.AuthenticationCallback {

    private final ImageView iconView;
    private final TextView statusView;
    private final Callback callback;
    private final FingerprintManager fingerprintManager;
    private CancellationSignal cancellationSignal;
    /**
     * Set only by stopListening and cleared by startListening; while it is true,
     * onAuthenticationError calls are dropped.
     */
    private boolean cancelled;

    public interface Callback {

        void onAuthenticated(FingerprintManager.AuthenticationResult result);

        void onError(int fingerprintError);

        void onAuthenticationFailed();
    }

    // Restores the hint text and icon after an error has been shown.
    private final Runnable resetHintRunnable = new Runnable() {
        @Override
        public void run() {
            statusView.setTextColor(statusView.getResources().getColor(R.color.hint_color, null));
            statusView.setText(statusView.getResources().getString(R.string.nnl_asm_native_fps_hint));
            iconView.setImageResource(R.drawable.nnl_asm_native_fps_ic_40px);
        }
    };

    public FpUiHandler(ImageView iconView, TextView statusView, Callback callback) {
        this.fingerprintManager = iconView.getContext().getSystemService(FingerprintManager.class);
        this.iconView = iconView;
        this.statusView = statusView;
        this.callback = callback;
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        // Without hardware or enrolled fingerprints, no scan starts and no callback method is ever
        // called.
        if (!fingerprintManager.isHardwareDetected() || !fingerprintManager.hasEnrolledFingerprints()) {
            return;
        }
        // A new signal is created for each start because a signal, once cancelled, stays
        // cancelled.
        cancellationSignal = new CancellationSignal();
        cancelled = false;
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0 /* flags */, this, null);
        iconView.setImageResource(R.drawable.nnl_asm_native_fps_ic_40px);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            cancelled = true;
            cancellationSignal.cancel();
            // Clearing the reference makes a second stopListening call do nothing.
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        if (!cancelled) {
            callback.onError(errMsgId);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help text is shown in the same warning style as errors but is not forwarded to the
        // callback.
        showError(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        // Shows the not-recognized text and tells the callback, without stopping the scan.
        String errorString = iconView.getResources().getString(R.string.nnl_asm_native_fps_not_recognized);
        showError(errorString);
        callback.onAuthenticationFailed();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        callback.onAuthenticated(result);
    }

    private void showError(CharSequence error) {
        iconView.setImageResource(R.drawable.nnl_asm_native_fps_ic_fingerprint_error);
        statusView.setText(error);
        statusView.setTextColor(statusView.getResources().getColor(R.color.warning_color, null));
        // Removing any pending reset first restarts the 1600 ms delay from the latest message, so
        // a quick second message is not cleared early.
        statusView.removeCallbacks(resetHintRunnable);
        statusView.postDelayed(resetHintRunnable, 1600L);
    }

}
