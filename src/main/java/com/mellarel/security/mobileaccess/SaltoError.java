/*
 * Unchecked failures of the Salto feature, extending Error so they can be passed to
 * SdkFeatureStateListener.onFeatureError. The constructors take a message and an optional cause.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * Why a Salto operation failed. Each reason is one of the nested classes.
 */
public abstract class SaltoError extends Error
{
    SaltoError(String message)
    {
        super(message);
    }

    SaltoError(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * The Salto keys could not be fetched from the cloud.
     */
    public static class CloudConnectionError extends SaltoError
    {
        /**
         * Public, so code outside the package can create this error too, unlike DeleteKeyFailed.
         */
        public CloudConnectionError()
        {
            super("The cloud could not be reached");
        }
    }

    /**
     * The Salto keys of a deleted credential could not be deleted.
     */
    public static class DeleteKeyFailed extends SaltoError
    {
        DeleteKeyFailed(@NonNull Throwable cause)
        {
            super("The Salto key could not be deleted", cause);
        }
    }
}
