/*
 * Callback that delivers the outcome of listing a reader's actions, together with the reader it
 * concerns, so one listener can serve several readers.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

public interface ReaderActionEnumerationListener
{
    /**
     * Called with either the actions the reader offers or an error.
     */
    void onReaderActionEnumerationCompleted(@NonNull Reader reader, @Nullable List<ReaderAction> readerActions, @Nullable ReaderConnectionError error);
}
