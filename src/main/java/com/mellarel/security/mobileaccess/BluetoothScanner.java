package com.mellarel.security.mobileaccess;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Scans for the advertisements of readers. Reading a reader's advertisement is not implemented
 * yet, so every scan ends at once with an error.
 */
class BluetoothScanner implements BluetoothAdvertisementScanner {
    BluetoothScanner(@NonNull Context context, @NonNull Environment environment) {
    }

    @Override
    public void scan(@NonNull BluetoothScanMode scanMode, @NonNull BluetoothAdvertisementListener listener) {
        listener.onBluetoothAdvertisementError(new UnsupportedOperationException("Reader advertisement scanning is not implemented"));
    }
}
