/*
 * Encodes the scan modes as stable integers through getValue and from. BluetoothScanner gives
 * BACKGROUND_LOW_POWER and BACKGROUND_BALANCED the matching Android scan settings and runs every
 * other mode at low latency.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.Nullable;

/**
 * When and how often the SDK scans for readers over Bluetooth.
 */
public enum BluetoothScanMode
{
    /**
     * Only while the app is in the foreground.
     */
    FOREGROUND_ONLY(0),
    /**
     * Also in the background, while the screen is on.
     */
    BACKGROUND_SCREEN_ON(1),
    BACKGROUND_LOW_POWER(2),
    BACKGROUND_BALANCED(3),
    BACKGROUND_LOW_LATENCY(4);

    private final int mValue;

    BluetoothScanMode(int value)
    {
        mValue = value;
    }

    public int getValue()
    {
        return mValue;
    }

    /**
     * True for every mode that scans while the app is in the background.
     */
    public boolean isBackgroundMode()
    {
        // So BACKGROUND_SCREEN_ON counts as a background mode too.
        return this != FOREGROUND_ONLY;
    }

    /**
     * @return The mode with this value, or null if there is none
     */
    @Nullable
    public static BluetoothScanMode from(int value)
    {
        // For example, from(3) gives BACKGROUND_BALANCED and from(5) gives null.
        for (BluetoothScanMode scanMode : values())
        {
            if (scanMode.mValue == value)
                return scanMode;
        }
        return null;
    }
}
