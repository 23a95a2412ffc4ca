/*
 * Snapshot of a reader as seen by the SDK, adding distance and discovery flags to the reader's
 * identity. Being Parcelable, it can be passed in intents and bundles.
 */
package com.mellarel.security.mobileaccess;

import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * A reader as last seen by the SDK.
 */
public interface ReaderAttributes extends Reader, Parcelable
{
    @NonNull
    ReaderDistance getReaderDistance();

    /**
     * True when the reader was discovered through NFC rather than Bluetooth.
     */
    boolean isNfcDiscovery();

    /**
     * True when the reader allows actions over Bluetooth.
     */
    boolean isBleActionsEnabled();
}
