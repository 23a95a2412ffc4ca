/*
 * Base of cloud request failures. Its package-private constructor means only this package can
 * create the subclasses that callers catch.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * Why a request to the cloud failed. Each reason is one of the nested classes.
 */
public abstract class CloudNetworkConnectionError extends Exception
{
    CloudNetworkConnectionError(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * The cloud could not be reached.
     */
    public static class NetworkFailure extends CloudNetworkConnectionError
    {
        NetworkFailure(@NonNull Throwable cause)
        {
            // The message is the cause's localized message, which may be null.
            super(cause.getLocalizedMessage(), cause);
        }
    }
}
