package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * Told about the access requests the SDK makes on its own.
 */
public interface AutomaticAccessListener extends AccessListener
{
    /**
     * Called when the phone must be held to the NFC reader again to finish the access.
     */
    void onReturnToReaderRequired(@NonNull Reader reader);

    /**
     * Called when the phone has been held to the NFC reader again.
     */
    void onReturnedToReader(@NonNull Reader reader);
}
