/*
 * Base of access results: reports the reader action and whether it succeeded, and is Parcelable.
 */
package com.mellarel.security.mobileaccess;

import android.os.Parcelable;

/**
 * The outcome of an action authenticated at a reader.
 */
public interface AuthenticationResult extends Parcelable
{
    ReaderAction getAction();

    boolean isSuccessful();
}
