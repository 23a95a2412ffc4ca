/*
 * Parses a Bluetooth scan result into a reader description and judges how near the reader is.
 * parse rejects a result that lacks the reader service UUID, 8 bytes of manufacturer data, a
 * transmit power or a name. Otherwise the constructor reads the manufacturer bytes in order and
 * works out the path loss. calculateDistance compares that path loss with the advertised connect
 * path losses, scaled by the sensitivity the scanner passed in. The object also serves as its own
 * ManufacturerData.
 */
package com.mellarel.security.mobileaccess;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A reader heard over Bluetooth. Its advertisement carries the reader service's UUID, its name, its
 * transmit power and manufacturer data (company {@link #COMPANY_ID}): the protocol version, the
 * site id (4 bytes), the manual and the automatic connect path loss (1 byte each, 0 when off) and
 * flags (bit 0 two-factor mode, bit 1 NFC enabled).
 */
class BluetoothPeripheral implements PeripheralHandle, PeripheralHandle.ManufacturerData {
    static final int COMPANY_ID = 0xFFFF;

    @NonNull private final BluetoothDevice mDevice;
    @NonNull private final String mName;
    private final double mPathLoss;
    private final int mVersion;
    private final int mFacilityId;
    private final double mManualConnectPathLoss;
    private final double mAutoConnectPathLoss;
    private final int mFlags;
    @NonNull private final BluetoothConnectionSensitivity mSensitivity;

    private BluetoothPeripheral(@NonNull ScanResult result, @NonNull String name, int txPower, @NonNull ByteBuffer data,
                                @NonNull BluetoothConnectionSensitivity sensitivity) {
        mDevice = result.getDevice();
        mName = name;
        mPathLoss = txPower - result.getRssi();
        // Masking with 0xFF reads the byte as unsigned, 0 to 255 rather than -128 to 127; the two
        // path loss bytes are read the same way.
        mVersion = data.get() & 0xFF;
        // Little-endian because of the buffer's order, so the bytes 01 00 00 00 give site 1.
        mFacilityId = data.getInt();
        mManualConnectPathLoss = data.get() & 0xFF;
        mAutoConnectPathLoss = data.get() & 0xFF;
        // Left signed, which does not matter, because only bits 0 and 1 are tested.
        mFlags = data.get();
        mSensitivity = sensitivity;
    }

    /**
     * The reader that sent the advertisement, or null if it is not a reader's.
     */
    @Nullable
    static BluetoothPeripheral parse(@NonNull ScanResult result, @NonNull BluetoothConnectionSensitivity sensitivity) {
        ScanRecord record = result.getScanRecord();
        if (record == null || record.getServiceUuids() == null
                || !record.getServiceUuids().contains(new ParcelUuid(DefaultBluetoothService.SERVICE_UUID))) {
            return null;
        }
        byte[] data = record.getManufacturerSpecificData(COMPANY_ID);
        // The 8 bytes are one for the version, four for the site id, and one each for the two path
        // losses and the flags. Integer.MIN_VALUE is what ScanRecord reports when no transmit
        // power was advertised.
        if (data == null || data.length < 8 || record.getTxPowerLevel() == Integer.MIN_VALUE || record.getDeviceName() == null) {
            return null;
        }
        return new BluetoothPeripheral(result, record.getDeviceName(), record.getTxPowerLevel(),
                ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN), sensitivity);
    }

    @NonNull
    BluetoothDevice getDevice() {
        return mDevice;
    }

    int getFacilityId() {
        return mFacilityId;
    }

    @NonNull
    @Override
    public String getId() {
        // The device's Bluetooth address serves as the reader id.
        return mDevice.getAddress();
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public double getPathLoss() {
        return mPathLoss;
    }

    /**
     * NEAR within the automatic connect range, MEDIUM within the manual one, FAR beyond; both
     * ranges shrink with the sensitivity.
     */
    @NonNull
    @Override
    public ReaderDistance calculateDistance() {
        // Example: a path loss of 64 with an automatic value of 70 and LOW sensitivity gives 64 >
        // 63, so not NEAR; with a manual value of 80, 64 <= 72 gives MEDIUM. An automatic value of
        // 0 skips NEAR entirely.
        if (mAutoConnectPathLoss > 0 && mPathLoss <= mAutoConnectPathLoss * mSensitivity.getValue()) {
            return ReaderDistance.NEAR;
        }
        return mPathLoss <= mManualConnectPathLoss * mSensitivity.getValue() ? ReaderDistance.MEDIUM : ReaderDistance.FAR;
    }

    @Override
    public int getVersion() {
        return mVersion;
    }

    @Override
    public double getManualConnectRange() {
        return mManualConnectPathLoss;
    }

    @NonNull
    @Override
    public ManufacturerData getManufacturerData() {
        return this;
    }

    @Override
    public double getAutoConnectPathLoss() {
        return mAutoConnectPathLoss;
    }

    @Override
    public boolean isTwoFactorMode() {
        return (mFlags & 1) != 0;
    }

    @Override
    public boolean isNfcEnabled() {
        return (mFlags & 2) != 0;
    }
}
