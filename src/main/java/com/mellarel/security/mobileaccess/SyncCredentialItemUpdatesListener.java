/*
 * Single callback for a finished sync of credential items, with any error as its argument.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.Nullable;

public interface SyncCredentialItemUpdatesListener
{
    /**
     * Called when the sync has finished; error is null when it succeeded.
     */
    void onSyncCompleted(@Nullable Throwable error);
}
