/*
 * An unchecked exception for unrecoverable SDK failures, with or without a cause.
 */
package com.mellarel.security.mobileaccess;

/**
 * A failure the SDK cannot recover from.
 */
public class FatalError extends RuntimeException
{
    public FatalError(String message)
    {
        super(message);
    }

    public FatalError(String message, Throwable cause)
    {
        super(message, cause);
    }
}
