/*
 * Callback for the outcome of one reader action; it passes back the reader and the action so a
 * single listener can tell requests apart.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface ReaderActionListener
{
    /**
     * Called when the reader action has finished; error is null when it succeeded.
     */
    void onReaderActionCompleted(@NonNull Reader reader, @NonNull ReaderAction readerAction, @Nullable ReaderConnectionError error);
}
