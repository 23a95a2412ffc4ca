/*
 * Callbacks for the three stages of a registration: the request for the SMS code, success and
 * failure.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * Told how a registration started with {@link MobileAccess#registerCredential} goes.
 */
public interface RegistrationListener
{
    /**
     * Called when the invitation needs the code the server has sent by SMS. The registration
     * goes on once the verifier has accepted a code.
     */
    void onSmsVerificationRequired(@NonNull SmsCodeVerifier smsCodeVerifier);

    /**
     * Called when the credential has been registered.
     */
    void onRegistrationSucceeded(@NonNull MobileCredential credential);

    /**
     * Called once when any step of the registration fails, with a message naming the cause where
     * RegistrationService recognises it.
     */
    void onRegistrationError(@NonNull RegistrationError error);
}
