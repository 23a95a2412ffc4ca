/*
 * Wraps a token failure with a Code that callers can switch on. Instances come only from the
 * static factories, because the constructor is private.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * Why a credential could not obtain a token from the cloud.
 */
public class AuthenticationTokenError extends Exception
{
    public enum Code
    {
        CREDENTIAL_NOT_FOUND,
        NETWORK_ERROR,
        UNEXPECTED
    }

    @NonNull
    private final Code mCode;

    private AuthenticationTokenError(@NonNull Code code, String message, Throwable cause)
    {
        super(message, cause);
        mCode = code;
    }

    @NonNull
    public Code getCode()
    {
        return mCode;
    }

    @NonNull
    static AuthenticationTokenError credentialNotFound()
    {
        // Has no cause, because the failure is the absence of the credential rather than an
        // exception.
        return new AuthenticationTokenError(Code.CREDENTIAL_NOT_FOUND, "The credential was not found", null);
    }

    @NonNull
    static AuthenticationTokenError networkUnavailable(@NonNull Throwable cause)
    {
        // Keeps the underlying exception as the cause while giving a fixed message.
        return new AuthenticationTokenError(Code.NETWORK_ERROR, "The network is unavailable", cause);
    }

    @NonNull
    static AuthenticationTokenError unexpected(@NonNull String message)
    {
        return new AuthenticationTokenError(Code.UNEXPECTED, message, null);
    }

    @NonNull
    static AuthenticationTokenError unexpected(@NonNull String message, @NonNull Throwable cause)
    {
        return new AuthenticationTokenError(Code.UNEXPECTED, message, cause);
    }

    @NonNull
    static AuthenticationTokenError unexpected(@NonNull Throwable cause)
    {
        // The message is the cause's toString, which is its class name followed by its message,
        // for example "java.io.IOException: closed".
        return new AuthenticationTokenError(Code.UNEXPECTED, cause.toString(), cause);
    }
}
