/*
 * Immutable snapshot of one received advertisement. BluetoothScanner builds it from a parsed
 * BluetoothPeripheral and passes that same object as the peripheral handle, along with the raw
 * signal strength and the reader's advertised settings.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * One advertisement received from a reader.
 */
public class BluetoothAdvertisement
{
    @NonNull
    private final PeripheralHandle mPeripheral;
    @NonNull
    private final String mDeviceName;
    /**
     * Transmit power minus RSSI. For example, 4 dBm sent and -60 dBm heard gives 64; a larger
     * value means a weaker path to the reader.
     */
    private final double mPathLoss;
    private final int mRssi;
    /**
     * BluetoothScanner always passes a value here, though the constructor still accepts null.
     */
    @Nullable
    private final BluetoothReaderParameters mBluetoothReaderParameters;

    BluetoothAdvertisement(@NonNull PeripheralHandle peripheral, @NonNull String deviceName, double pathLoss, int rssi,
                           @Nullable BluetoothReaderParameters bluetoothReaderParameters)
    {
        mPeripheral = peripheral;
        mDeviceName = deviceName;
        mPathLoss = pathLoss;
        mRssi = rssi;
        mBluetoothReaderParameters = bluetoothReaderParameters;
    }

    /**
     * @return The reader that sent the advertisement
     */
    @NonNull
    public PeripheralHandle getPeripheral()
    {
        return mPeripheral;
    }

    @NonNull
    public String getDeviceName()
    {
        return mDeviceName;
    }

    /**
     * @return The transmit power less the received signal strength
     */
    public double getPathLoss()
    {
        return mPathLoss;
    }

    /**
     * @return The received signal strength
     */
    public int getRssi()
    {
        return mRssi;
    }

    /**
     * @return The settings of the reader, or null if the advertisement carries none
     */
    @Nullable
    public BluetoothReaderParameters getBluetoothReaderParameters()
    {
        return mBluetoothReaderParameters;
    }
}
