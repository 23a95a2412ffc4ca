/*
 * Scales a reader's advertised connect path losses before they are compared with the measured one.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.Nullable;

/**
 * How close the phone must be to a reader before the SDK connects to it. The value is the factor
 * the connect path loss of a reader is multiplied by, so a lower sensitivity needs the phone
 * closer.
 */
public enum BluetoothConnectionSensitivity
{
    NORMAL(1.0),
    /**
     * For example, an automatic connect path loss of 70 becomes 63, so a measured 65 no longer
     * counts as near.
     */
    LOW(0.9),
    VERY_LOW(0.8);

    private final double mValue;

    BluetoothConnectionSensitivity(double value)
    {
        mValue = value;
    }

    public double getValue()
    {
        return mValue;
    }

    /**
     * @return The sensitivity with this value, or null if there is none
     */
    @Nullable
    public static BluetoothConnectionSensitivity from(double value)
    {
        for (BluetoothConnectionSensitivity sensitivity : values())
        {
            // The comparison is exact, so only 1.0, 0.9 and 0.8 match; from(0.85) returns null.
            if (sensitivity.mValue == value)
                return sensitivity;
        }
        return null;
    }
}
