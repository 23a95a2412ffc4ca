/*
 * Keeps reader connections going between enable and disable. connectTo only starts a connection
 * and returns, and its progress arrives as broadcasts. The scan mode and sensitivity setters tune
 * when readers are found and how close they must be.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * Finds readers and connects to them.
 */
interface BluetoothConnectionManager {
    void enable();

    void disable();

    /**
     * Starts a connection to the reader; its progress and outcome arrive as connection state
     * broadcasts.
     *
     * @throws ReaderConnectionError if the connection cannot be started
     */
    void connectTo(@NonNull String readerId, @NonNull AuthenticationRequest authenticationRequest) throws ReaderConnectionError;

    void setBluetoothBackgroundScanMode(@NonNull BluetoothScanMode scanMode);

    void setBluetoothConnectionSensitivity(@NonNull BluetoothConnectionSensitivity sensitivity);
}
