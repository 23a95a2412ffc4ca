package com.mellarel.security.mobileaccess;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Talks to readers over Bluetooth on behalf of the connection manager.
 */
class DefaultBluetoothService {
    DefaultBluetoothService(@NonNull Context context,
                            @NonNull MobileCredentialService mobileCredentialService,
                            @NonNull Environment environment) {
    }
}
