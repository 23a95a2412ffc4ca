/*
 * Stateless wrapper over the NFC adapter; nothing is cached, so a change in the system settings
 * shows at the next call.
 */
package com.mellarel.security.mobileaccess;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.support.annotation.NonNull;

/**
 * Reports the phone's NFC status, asking the adapter anew on every call.
 */
class QueryingNfcStatus {
    @NonNull private final Context mContext;

    QueryingNfcStatus(@NonNull Context context) {
        mContext = context;
    }

    boolean isNfcAvailable() {
        // Needs both the feature flag and an adapter; if either is missing, NFC is reported as
        // unavailable.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)
                && NfcAdapter.getDefaultAdapter(mContext) != null;
    }

    boolean isNfcEnabled() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
        // A missing adapter counts as disabled, so a phone without NFC also reports false.
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }
}
