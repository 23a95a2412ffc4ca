/*
 * Turns each fingerprint callback into one ResultListener call. Success passes true; a failed
 * match passes false with no message. Help and error pass false with the flag set and the
 * platform's text.
 */
package com.mellarel.security.mobileaccess;

import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

class FingerprintAuthenticationListener extends FingerprintManagerCompat.AuthenticationCallback
{

    interface ResultListener
    {
        void onResult(boolean success, boolean dialogOpen, String message);
    }

    /**
     * Must be assigned before authentication starts, because every callback dereferences it.
     */
    ResultListener resultListener;

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result)
    {
        resultListener.onResult(true, false, null);
    }

    @Override
    public void onAuthenticationFailed()
    {
        resultListener.onResult(false, false, null);
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString)
    {
        resultListener.onResult(false, true, helpString.toString());
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString)
    {
        resultListener.onResult(false, true, errString.toString());
    }
}
