/*
 * Unchecked failures of the TOTP feature, extending Error so they can be passed to
 * SdkFeatureStateListener.onFeatureError.
 */
package com.mellarel.security.mobileaccess;

/**
 * Why a TOTP operation failed. Each reason is one of the nested classes.
 */
public abstract class TotpError extends Error
{
    TotpError(String message)
    {
        super(message);
    }

    /**
     * The TOTP codes could not be fetched from the cloud.
     */
    public static class CloudConnectionError extends TotpError
    {
        public CloudConnectionError()
        {
            super("The cloud could not be reached");
        }
    }
}
