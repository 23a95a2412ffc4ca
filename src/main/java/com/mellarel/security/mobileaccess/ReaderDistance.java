/*
 * Maps reader distances to the integers 0, 1 and 2 and back: getValue gives a constant's number,
 * and parse searches values() in order and returns null for any number outside 0 to 2.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.Nullable;

/**
 * How far away a reader is.
 */
public enum ReaderDistance
{
    NEAR(0),
    MEDIUM(1),
    FAR(2);

    private final int mValue;

    ReaderDistance(int value)
    {
        mValue = value;
    }

    public int getValue()
    {
        return mValue;
    }

    /**
     * @return The distance with this value, or null if there is none
     */
    @Nullable
    public static ReaderDistance parse(int value)
    {
        for (ReaderDistance distance : values())
        {
            if (distance.mValue == value)
                return distance;
        }
        return null;
    }
}
