package com.mellarel.security.mobileaccess;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Keeps the scanning settings in the application state and tells the broadcast service whether
 * it is enabled. Readers are found by scanning, which does not exist yet, so no reader is known
 * and every connection fails with ReaderUnavailable.
 */
class DefaultBluetoothConnectionManager implements BluetoothConnectionManager {
    @NonNull private final BackgroundBroadcastService mBackgroundBroadcastService;
    @NonNull private final ApplicationState mApplicationState;

    DefaultBluetoothConnectionManager(@NonNull Context context,
                                      @NonNull DefaultActivityMonitoringService activityMonitoringService,
                                      @NonNull DefaultBluetoothService bluetoothService,
                                      @NonNull FidoService fidoService,
                                      @NonNull DefaultNotificationScheduler notificationScheduler,
                                      @NonNull Environment environment,
                                      @NonNull BackgroundBroadcastService backgroundBroadcastService,
                                      @NonNull ApplicationState applicationState,
                                      @Nullable String applicationName) {
        mBackgroundBroadcastService = backgroundBroadcastService;
        mApplicationState = applicationState;
    }

    @Override
    public void enable() {
        mBackgroundBroadcastService.sendConnectionManagerState("ENABLED");
    }

    @Override
    public void disable() {
        mBackgroundBroadcastService.sendConnectionManagerState("DISABLED");
    }

    @Override
    public void connectTo(@NonNull String readerId, @NonNull AuthenticationRequest authenticationRequest) throws ReaderConnectionError {
        throw new ReaderConnectionError.ReaderUnavailable();
    }

    @Override
    public void setBluetoothBackgroundScanMode(@NonNull BluetoothScanMode scanMode) {
        mApplicationState.setBluetoothScanMode(scanMode);
    }

    @Override
    public void setBluetoothConnectionSensitivity(@NonNull BluetoothConnectionSensitivity sensitivity) {
        mApplicationState.setBluetoothConnectionSensitivity(sensitivity);
    }
}
