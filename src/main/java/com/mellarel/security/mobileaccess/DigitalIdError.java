/*
 * Describes Digital ID failures as a closed set of subclasses of java.lang.Error, so callers can
 * tell the reasons apart by type. Each subclass fixes its own message.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * Why a Digital ID operation failed. Each reason is one of the nested classes.
 */
public abstract class DigitalIdError extends Error
{
    /**
     * Package-private, so only this package can define new reasons.
     */
    DigitalIdError(String message)
    {
        super(message);
    }

    DigitalIdError(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * The Digital IDs could not be fetched from the cloud.
     */
    public static class CloudConnectionError extends DigitalIdError
    {
        public CloudConnectionError()
        {
            super("The cloud could not be reached");
        }
    }

    /**
     * The Digital IDs of a deleted credential could not be deleted.
     */
    public static class DeleteIdFailed extends DigitalIdError
    {
        /**
         * Keeps the failure of the delete as the cause, for callers who need the underlying
         * exception.
         */
        DeleteIdFailed(@NonNull Throwable cause)
        {
            super("The Digital ID could not be deleted", cause);
        }
    }
}
