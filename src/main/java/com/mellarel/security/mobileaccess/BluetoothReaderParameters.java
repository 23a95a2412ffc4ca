/*
 * Immutable copy of a reader's advertised site id and connect path losses, built by
 * BluetoothScanner from the parsed BluetoothPeripheral.
 */
package com.mellarel.security.mobileaccess;

/**
 * The settings a reader advertises.
 */
public class BluetoothReaderParameters
{
    private final int mFacilityId;
    /**
     * A whole number from 0 to 255 taken from one advertised byte and not scaled by sensitivity; 0
     * means automatic connection is off.
     */
    private final double mAutoConnectPathLoss;
    /**
     * Also the raw byte, whereas calculateDistance multiplies it by the sensitivity before
     * comparing.
     */
    private final double mManualConnectPathLoss;

    BluetoothReaderParameters(int facilityId, double autoConnectPathLoss, double manualConnectPathLoss)
    {
        mFacilityId = facilityId;
        mAutoConnectPathLoss = autoConnectPathLoss;
        mManualConnectPathLoss = manualConnectPathLoss;
    }

    /**
     * @return The site the reader belongs to
     */
    public int getFacilityId()
    {
        return mFacilityId;
    }

    /**
     * @return The path loss under which the SDK connects to the reader by itself
     */
    public double getAutoConnectPathLoss()
    {
        return mAutoConnectPathLoss;
    }

    /**
     * @return The path loss under which the user can connect to the reader
     */
    public double getManualConnectPathLoss()
    {
        return mManualConnectPathLoss;
    }
}
