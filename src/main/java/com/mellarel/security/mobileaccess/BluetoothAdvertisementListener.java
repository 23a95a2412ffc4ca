/*
 * Gets each parsed reader advertisement during a scan, or an error call when the scan cannot start
 * or fails.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

public interface BluetoothAdvertisementListener
{
    void onBluetoothAdvertisement(@NonNull BluetoothAdvertisement advertisement);

    /**
     * Called when scanning fails; no advertisement follows.
     */
    void onBluetoothAdvertisementError(@NonNull Throwable error);
}
