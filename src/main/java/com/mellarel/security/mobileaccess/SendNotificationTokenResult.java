/*
 * Closed result type. The package-private constructors keep outside code from adding subclasses or
 * creating results, so a caller checks for Success or Failure and reads the error from Failure.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * The outcome of sending the push notification token to the cloud: {@link Success} or
 * {@link Failure}.
 */
public abstract class SendNotificationTokenResult
{
    SendNotificationTokenResult()
    {
    }

    public static class Success extends SendNotificationTokenResult
    {
        Success()
        {
        }
    }

    public static class Failure extends SendNotificationTokenResult
    {
        @NonNull
        private final Throwable mError;

        Failure(@NonNull Throwable error)
        {
            mError = error;
        }

        @NonNull
        public Throwable getError()
        {
            return mError;
        }
    }
}
