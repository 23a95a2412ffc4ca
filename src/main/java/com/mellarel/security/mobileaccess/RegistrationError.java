/*
 * Checked exception carrying a readable message, and optionally the failure that caused it, passed
 * to RegistrationListener.onRegistrationError.
 */
package com.mellarel.security.mobileaccess;

/**
 * Why a registration failed.
 */
public class RegistrationError extends Exception
{
    public RegistrationError(String message)
    {
        super(message);
    }

    public RegistrationError(String message, Throwable cause)
    {
        super(message, cause);
    }
}
