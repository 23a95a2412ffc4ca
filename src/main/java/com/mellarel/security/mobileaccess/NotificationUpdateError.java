/*
 * Failures reported when notifications are updated, with one nested subclass per reason so callers
 * can tell them apart. It extends Error rather than Exception, so it is unchecked and is not
 * caught by handlers for Exception. The base constructors are package-private, so new reasons can
 * be declared only in this package.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * Why the notifications could not be updated. Each reason is one of the nested classes.
 */
public abstract class NotificationUpdateError extends Error
{
    NotificationUpdateError(String message)
    {
        super(message);
    }

    NotificationUpdateError(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * The app may not post notifications.
     */
    public static class NotificationsDisabled extends NotificationUpdateError
    {
        public NotificationsDisabled()
        {
            super("Notifications are disabled");
        }
    }

    /**
     * The cloud could not be reached.
     */
    public static class CloudConnectionError extends NotificationUpdateError
    {
        public CloudConnectionError()
        {
            super("The cloud could not be reached");
        }
    }

    /**
     * The cloud no longer knows the credential.
     */
    public static class MobileCredentialNotFound extends NotificationUpdateError
    {
        @NonNull
        private final String mCredentialId;

        /**
         * Keeps the id as given, in the Base64 form of MobileCredential, and also puts it in the
         * message.
         */
        MobileCredentialNotFound(@NonNull String credentialId)
        {
            super("Mobile credential not found: " + credentialId);
            mCredentialId = credentialId;
        }

        /**
         * @return The identifier of the mobile credential, see {@link MobileCredential#getId()}
         */
        @NonNull
        public String getCredentialId()
        {
            return mCredentialId;
        }
    }

    /**
     * Wraps any failure with no more specific reason.
     */
    public static class Unexpected extends NotificationUpdateError
    {
        Unexpected(@NonNull Throwable cause)
        {
            // The message is the cause's toString, that is its class name followed by its message.
            super(cause.toString(), cause);
        }
    }
}
