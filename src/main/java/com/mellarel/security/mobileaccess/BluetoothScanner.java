/*
 * Runs one Android Bluetooth LE scan at a time and turns each result into a BluetoothAdvertisement
 * for the listener. scan looks up the LE scanner afresh and stops any earlier scan. It then starts
 * a scan filtered on the reader service UUID, whose callback parses every result with the
 * sensitivity current at that moment. stop and the permission failure drop the stored callback,
 * which later stop calls use to find the scan to end.
 */
package com.mellarel.security.mobileaccess;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;

/**
 * Scans for the advertisements of readers, until stopped.
 */
class BluetoothScanner implements BluetoothAdvertisementScanner {
    @NonNull private final Context mContext;
    /**
     * Volatile because the scan callback reads it on the thread that delivers results, while
     * setSensitivity may be called from another thread; a change applies to the next result
     * without restarting the scan.
     */
    @NonNull private volatile BluetoothConnectionSensitivity mSensitivity = BluetoothConnectionSensitivity.NORMAL;
    /**
     * The callback of the running scan; stopScan needs this same object to end that scan.
     */
    @Nullable private ScanCallback mScanCallback;

    BluetoothScanner(@NonNull Context context, @NonNull Environment environment) {
        mContext = context;
    }

    /**
     * The sensitivity the readers' distances are worked out with.
     */
    void setSensitivity(@NonNull BluetoothConnectionSensitivity sensitivity) {
        mSensitivity = sensitivity;
    }

    @Override
    public void scan(@NonNull BluetoothScanMode scanMode, @NonNull BluetoothAdvertisementListener listener) {
        BluetoothLeScanner scanner = getScanner();
        // Bluetooth that is off or absent gives no scanner, which is reported as a
        // BluetoothDisabled error.
        if (scanner == null) {
            listener.onBluetoothAdvertisementError(new ReaderConnectionError.BluetoothDisabled());
            return;
        }
        stop();
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // parse re-checks the service UUID and drops results without usable manufacturer
                // data, a transmit power or a name, so such results cause no callback.
                BluetoothPeripheral peripheral = BluetoothPeripheral.parse(result, mSensitivity);
                if (peripheral != null) {
                    listener.onBluetoothAdvertisement(new BluetoothAdvertisement(peripheral, peripheral.getName(), peripheral.getPathLoss(),
                            result.getRssi(), new BluetoothReaderParameters(peripheral.getFacilityId(),
                            peripheral.getAutoConnectPathLoss(), peripheral.getManualConnectRange())));
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                listener.onBluetoothAdvertisementError(new IllegalStateException("Bluetooth scan failed: " + errorCode));
            }
        };
        // For example, FOREGROUND_ONLY and BACKGROUND_SCREEN_ON both fall to
        // SCAN_MODE_LOW_LATENCY.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(scanMode == BluetoothScanMode.BACKGROUND_LOW_POWER ? ScanSettings.SCAN_MODE_LOW_POWER
                : scanMode == BluetoothScanMode.BACKGROUND_BALANCED ? ScanSettings.SCAN_MODE_BALANCED
                : ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            scanner.startScan(Collections.singletonList(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(DefaultBluetoothService.SERVICE_UUID)).build()),
                    settings, mScanCallback);
        } catch (SecurityException e) {
            // On a missing permission the callback is discarded, so stop will not try to end a
            // scan that never started, and the listener gets the exception.
            mScanCallback = null;
            listener.onBluetoothAdvertisementError(e);
        }
    }

    @Override
    public void stop() {
        BluetoothLeScanner scanner = getScanner();
        if (mScanCallback != null && scanner != null) {
            try {
                scanner.stopScan(mScanCallback);
            } catch (SecurityException ignored) {
                // the permission went, and the scan with it
            }
        }
        // Cleared even when Bluetooth is now off and no scanner could be had.
        mScanCallback = null;
    }

    @Nullable
    private BluetoothLeScanner getScanner() {
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
    }
}
