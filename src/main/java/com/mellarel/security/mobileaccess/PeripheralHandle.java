/*
 * Read-only description of an advertising reader: its identity, signal path loss, protocol version
 * and the settings from its manufacturer data. Path loss grows with distance, so the connect
 * ranges are upper limits on it, and a lower value means the reader is closer.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * A reader found over Bluetooth, as described by its advertisement.
 */
public interface PeripheralHandle {
    @NonNull
    String getId();

    String getName();

    /**
     * The transmit power less the received signal strength.
     */
    double getPathLoss();

    @NonNull
    ReaderDistance calculateDistance();

    /**
     * The version of the reader's protocol.
     */
    int getVersion();

    /**
     * The path loss under which the user can connect to the reader.
     */
    double getManualConnectRange();

    @NonNull
    ManufacturerData getManufacturerData();

    /**
     * The reader settings carried in the manufacturer data of the advertisement.
     */
    interface ManufacturerData {
        double getAutoConnectPathLoss();

        boolean isTwoFactorMode();

        boolean isNfcEnabled();
    }
}
