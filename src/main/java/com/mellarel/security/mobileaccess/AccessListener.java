/*
 * Receives two callbacks for each access request at a reader; the result and the error given at
 * completion are both nullable, so an implementer tests each before use.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface AccessListener
{
    /**
     * Called when the connection to the reader starts.
     */
    void onAccessStarted(@NonNull Reader reader);

    /**
     * Called when the access request has finished, with either a result or an error.
     */
    void onAccessCompleted(@NonNull Reader reader, @Nullable AccessResult accessResult, @Nullable ReaderConnectionError error);
}
