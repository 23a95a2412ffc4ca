/*
 * Given to RegistrationListener. Each call sends one code and reports to its own listener.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * Checks the code sent by SMS during a registration.
 */
public interface SmsCodeVerifier
{
    void checkVerificationCode(int code, @NonNull SmsVerificationResultListener listener);
}
