/*
 * Checked failures of an SMS code check, each a nested subclass with a fixed message.
 * RegistrationService picks one from the check's HTTP status: 400 gives incorrect, 410 expired,
 * 429 too many messages, and any other status or a transport failure gives Unexpected.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * Why an SMS code was not accepted. Each reason is one of the nested classes.
 */
public abstract class SmsVerificationError extends Exception
{
    SmsVerificationError(String message)
    {
        super(message);
    }

    SmsVerificationError(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * The code is wrong; another may be tried.
     */
    public static class VerificationCodeIncorrect extends SmsVerificationError
    {
        VerificationCodeIncorrect()
        {
            super("The verification code is incorrect");
        }
    }

    public static class InvitationExpired extends SmsVerificationError
    {
        InvitationExpired()
        {
            super("The invitation has expired");
        }
    }

    public static class TooManySmsMessagesSent extends SmsVerificationError
    {
        TooManySmsMessagesSent()
        {
            super("Too many SMS messages have been sent");
        }
    }

    public static class Unexpected extends SmsVerificationError
    {
        Unexpected(@NonNull Throwable cause)
        {
            // The message is the cause's toString, so it names the cause's class as well as its
            // text.
            super(cause.toString(), cause);
        }
    }
}
