/*
 * Failure reasons for reader connections, each a nested subclass with a fixed message. It is a
 * RuntimeException, so it is unchecked: it can be thrown, or handed as a value to listeners such
 * as ReaderActionListener. All constructors are package-private, so code outside the package can
 * test reasons with instanceof but never create them. Inside the package, the static helpers build
 * the generic cases.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * Why a connection to a reader failed. Each reason is one of the nested classes.
 */
public abstract class ReaderConnectionError extends RuntimeException
{
    ReaderConnectionError(String message)
    {
        super(message);
    }

    ReaderConnectionError(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Keeps the cause as the chained exception, so its stack trace is preserved, and uses the
     * cause's toString as the message.
     */
    @NonNull
    static ReaderConnectionError unexpected(@NonNull Throwable cause)
    {
        return new Unexpected(cause);
    }

    /**
     * For failures with no exception behind them; getCause then returns null.
     */
    @NonNull
    static ReaderConnectionError unexpected(@NonNull String message)
    {
        return new Unexpected(message);
    }

    /**
     * The only helper for a named reason; the other reasons are built with their constructors.
     */
    @NonNull
    static ReaderConnectionError forbidden()
    {
        return new Forbidden();
    }

    /**
     * The connection needs an activity in the foreground, and there is none.
     */
    public static class ActivityNotPresent extends ReaderConnectionError
    {
        ActivityNotPresent()
        {
            super("No activity is present");
        }
    }

    /**
     * Another connection to a reader is in progress.
     */
    public static class TransactionInProgress extends ReaderConnectionError
    {
        TransactionInProgress()
        {
            super("A transaction is already in progress");
        }
    }

    /**
     * Fixed message and no cause, like the other named reasons.
     */
    public static class BluetoothDisabled extends ReaderConnectionError
    {
        BluetoothDisabled()
        {
            super("Bluetooth is disabled");
        }
    }

    public static class ReaderUnavailable extends ReaderConnectionError
    {
        ReaderUnavailable()
        {
            super("The reader is unavailable");
        }
    }

    /**
     * The reader closed the connection.
     */
    public static class RemoteClose extends ReaderConnectionError
    {
        RemoteClose()
        {
            super("The reader closed the connection");
        }
    }

    /**
     * The reader requires a second factor, which the credential does not have.
     */
    public static class SecondFactorRequired extends ReaderConnectionError
    {
        SecondFactorRequired()
        {
            super("A second factor is required");
        }
    }

    /**
     * Too many second factor attempts have failed.
     */
    public static class SecondFactorLockedOut extends ReaderConnectionError
    {
        SecondFactorLockedOut()
        {
            super("The second factor is locked out");
        }
    }

    /**
     * The credential is no longer valid.
     */
    public static class InvalidatedCredential extends ReaderConnectionError
    {
        InvalidatedCredential()
        {
            super("The credential has been invalidated");
        }
    }

    /**
     * The reader refused the request.
     */
    public static class Forbidden extends ReaderConnectionError
    {
        Forbidden()
        {
            super("The reader refused the request");
        }
    }

    /**
     * The user stopped the connection; no cause is attached.
     */
    public static class UserCancelled extends ReaderConnectionError
    {
        UserCancelled()
        {
            super("The user cancelled");
        }
    }

    /**
     * Any other failure. The cause, if any, is the failure itself.
     */
    public static class Unexpected extends ReaderConnectionError
    {
        /**
         * The message copies cause.toString(); for example an IOException with the message
         * "timeout" gives "java.io.IOException: timeout".
         */
        Unexpected(@NonNull Throwable cause)
        {
            super(cause.toString(), cause);
        }

        /**
         * Used when there is only a description; no cause is chained.
         */
        Unexpected(@NonNull String message)
        {
            super(message);
        }
    }
}
