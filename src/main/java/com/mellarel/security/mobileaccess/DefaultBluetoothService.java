package com.mellarel.security.mobileaccess;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Talks to readers over Bluetooth on behalf of the connection manager.
 */
class DefaultBluetoothService {
    @NonNull private final Context mContext;
    @NonNull private final MobileCredentialService mMobileCredentialService;
    @NonNull private final Environment mEnvironment;

    DefaultBluetoothService(@NonNull Context context,
                            @NonNull MobileCredentialService mobileCredentialService,
                            @NonNull Environment environment) {
        mContext = context;
        mMobileCredentialService = mobileCredentialService;
        mEnvironment = environment;
    }
}
