/*
 * Starts a scan that reports to one listener; BluetoothScanner's scan stops any earlier scan
 * first, so only one runs at a time.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * Reports the advertisements of the readers around.
 */
public interface BluetoothAdvertisementScanner
{
    void scan(@NonNull BluetoothScanMode scanMode, @NonNull BluetoothAdvertisementListener listener);

    /**
     * Stops the scan that scan started, if any.
     */
    void stop();
}
