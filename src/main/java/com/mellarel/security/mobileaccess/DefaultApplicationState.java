/*
 * A plain holder of the settings read by the connection manager and other code, with one volatile
 * field per setting so that a write on one thread is seen by reads on another. Getters return
 * exactly what the setters stored, with no validation or persistence.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * Holds the application's settings in memory. The application restores its own choices at every
 * start, after MobileAccessImpl has set its defaults.
 */
class DefaultApplicationState implements ApplicationState {
    /**
     * Scanning and automatic access both start off (false) until set.
     */
    private volatile boolean mScanningEnabled;
    private volatile boolean mAutomaticAccessEnabled;
    /**
     * NFC is preferred by default, and the manager reads this to skip automatic BLE connects to
     * readers that also offer NFC.
     */
    @NonNull private volatile ConnectionType mPreferredConnectionType = ConnectionType.NFC;
    private volatile boolean mBluetoothEnabledInApp = true;
    /**
     * Each field is volatile on its own: two setter calls are not applied as one, so a reader on
     * another thread may see one change without the other.
     */
    @NonNull private volatile BluetoothScanMode mBluetoothScanMode = BluetoothScanMode.FOREGROUND_ONLY;
    @NonNull private volatile BluetoothConnectionSensitivity mBluetoothConnectionSensitivity = BluetoothConnectionSensitivity.NORMAL;

    DefaultApplicationState(@NonNull QueryingNfcStatus nfcStatus) {
    }

    @Override
    public void setIsScanningEnabled(boolean scanningEnabled) {
        mScanningEnabled = scanningEnabled;
    }

    @Override
    public void setAutomaticAccessEnabled(boolean automaticAccessEnabled) {
        mAutomaticAccessEnabled = automaticAccessEnabled;
    }

    @Override
    public void setPreferredConnectionType(@NonNull ConnectionType connectionType) {
        mPreferredConnectionType = connectionType;
    }

    @Override
    public void setBluetoothEnabledInApp(boolean bluetoothEnabledInApp) {
        mBluetoothEnabledInApp = bluetoothEnabledInApp;
    }

    @Override
    public void setBluetoothScanMode(@NonNull BluetoothScanMode scanMode) {
        mBluetoothScanMode = scanMode;
    }

    @Override
    public void setBluetoothConnectionSensitivity(@NonNull BluetoothConnectionSensitivity sensitivity) {
        mBluetoothConnectionSensitivity = sensitivity;
    }

    @NonNull
    @Override
    public BluetoothConnectionSensitivity getBluetoothConnectionSensitivity() {
        return mBluetoothConnectionSensitivity;
    }

    @Override
    public boolean isScanningEnabled() {
        return mScanningEnabled;
    }

    @Override
    public boolean isAutomaticAccessEnabled() {
        return mAutomaticAccessEnabled;
    }

    @NonNull
    @Override
    public ConnectionType getPreferredConnectionType() {
        return mPreferredConnectionType;
    }

    @Override
    public boolean isBluetoothEnabledInApp() {
        return mBluetoothEnabledInApp;
    }

    @NonNull
    @Override
    public BluetoothScanMode getBluetoothScanMode() {
        return mBluetoothScanMode;
    }
}
