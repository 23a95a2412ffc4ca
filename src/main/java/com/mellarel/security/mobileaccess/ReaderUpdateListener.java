/*
 * Callback interface with one method, given a reader's attributes and whether they changed or the
 * reader became unavailable.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

public interface ReaderUpdateListener
{
    /**
     * Called when a reader is found or changes, and when it is no longer available.
     */
    void onReaderUpdated(@NonNull ReaderAttributes reader, @NonNull ReaderUpdateType updateType);
}
