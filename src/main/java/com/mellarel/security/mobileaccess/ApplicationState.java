/*
 * Holds the SDK settings the app chooses, each as a setter with a matching getter that reads it
 * back. The scan mode and connection sensitivity are the same enums the scanner and the connection
 * manager take.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * The settings the application has made on the SDK.
 */
interface ApplicationState {
    void setIsScanningEnabled(boolean scanningEnabled);

    void setAutomaticAccessEnabled(boolean automaticAccessEnabled);

    void setPreferredConnectionType(@NonNull ConnectionType connectionType);

    void setBluetoothEnabledInApp(boolean bluetoothEnabledInApp);

    void setBluetoothScanMode(@NonNull BluetoothScanMode scanMode);

    void setBluetoothConnectionSensitivity(@NonNull BluetoothConnectionSensitivity sensitivity);

    @NonNull
    BluetoothConnectionSensitivity getBluetoothConnectionSensitivity();

    boolean isScanningEnabled();

    boolean isAutomaticAccessEnabled();

    @NonNull
    ConnectionType getPreferredConnectionType();

    boolean isBluetoothEnabledInApp();

    @NonNull
    BluetoothScanMode getBluetoothScanMode();
}
