/*
 * Receives the outcome of one code check: success, or why it failed.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

public interface SmsVerificationResultListener
{
    void onSmsVerificationSucceeded();

    void onSmsVerificationError(@NonNull SmsVerificationError error);
}
