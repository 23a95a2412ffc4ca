/*
 * Drives one door opening per call to open. It loads the key's value from the database, scans for
 * a lock whose advertised service data equals the key's server id as 16 bytes, connects, writes
 * the value to the notifying characteristic and reports the one-byte decision. All state of an
 * attempt lives in an anonymous GATT callback, which also owns the scan callback and the timeout.
 * Its finish method is the one exit that tears everything down, and it acts only once. Past the
 * early checks, the listener is called through the main-thread handler, whichever path ends the
 * attempt.
 */
package com.mellarel.security.mobileaccess;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

/**
 * Opens Salto doors over Bluetooth. A lock advertises the Salto service with the id of its Salto
 * server as the service data; the phone connects to the first lock of the key's server it hears,
 * writes the key's value to the lock's characteristic, and the lock notifies its decision, one byte
 * from 1 to 10 ({@link SaltoAccessDecision} in order).
 */
class DefaultSaltoService {
    static final UUID SERVICE_UUID = UUID.fromString("6d2c0101-4a1b-4f5e-9c3d-2b8a7e6f1d40");
    static final UUID CHARACTERISTIC_UUID = UUID.fromString("6d2c0102-4a1b-4f5e-9c3d-2b8a7e6f1d40");
    /** How long the phone looks for a lock, and then waits for its decision. */
    private static final long TIMEOUT_MS = 10_000;

    @NonNull private final Context mContext;
    @NonNull private final DatabaseOpener mDatabaseOpener;
    /**
     * Main-looper handler: it runs the timeout and delivers the listener calls, so these reach the
     * main thread even though scan and GATT callbacks may arrive on other threads.
     */
    @NonNull private final Handler mHandler = new Handler(Looper.getMainLooper());

    DefaultSaltoService(@NonNull Context context, @NonNull DatabaseOpener databaseOpener) {
        mContext = context;
        mDatabaseOpener = databaseOpener;
    }

    /**
     * Finds the key's lock and opens it; the listener hears of it on the main thread.
     */
    void open(@NonNull SaltoKeyIdentifier key, @NonNull SaltoAccessListener listener) {
        // The key is read before any Bluetooth work, so a missing key fails without scanning.
        byte[] value = getValue(key);
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        // These two early failures call the listener directly on the caller's thread, unlike the
        // later paths, which post through the handler.
        if (value == null || scanner == null) {
            listener.onSaltoAccessCompleted(null, new SaltoError(value == null ? "The Salto key is missing" : "Bluetooth is disabled") {
            });
            return;
        }
        // Lays out the server UUID big-endian, most significant bits first, giving the 16-byte
        // form compared with the advertisement's service data.
        ByteBuffer server = ByteBuffer.allocate(16)
                .putLong(key.getSaltoServerId().getMostSignificantBits()).putLong(key.getSaltoServerId().getLeastSignificantBits());

        // The object is created only for its initializer and callbacks; no field holds it, and the
        // scanner, the handler and the GATT connection keep it reachable.
        new BluetoothGattCallback() {
            private BluetoothGatt mGatt;
            // Set once by finish. It stops later scan results from connecting and turns repeat
            // finish calls into no-ops.
            private boolean mFinished;
            private final Runnable mTimeout = () -> finish(null, "No Salto lock answered");
            private final ScanCallback mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    byte[] data = result.getScanRecord() == null ? null : result.getScanRecord().getServiceData(new ParcelUuid(SERVICE_UUID));
                    // The mGatt null check keeps a second matching result from opening a second
                    // connection. Arrays.equals is false when the record carries no service data.
                    if (mGatt == null && !mFinished && Arrays.equals(data, server.array())) {
                        stopScan();
                        mHandler.post(listener::onPeripheralFound);
                        // autoConnect false asks for a direct connection now. outer() passes this
                        // GATT callback, because this inside the scan callback would mean the scan
                        // callback itself.
                        mGatt = result.getDevice().connectGatt(mContext, false, outer());
                    }
                }
            };

            {
                // Armed before scanning and removed only in finish, so the ten seconds cover both
                // finding the lock and receiving its decision.
                mHandler.postDelayed(mTimeout, TIMEOUT_MS);
                try {
                    scanner.startScan(Collections.singletonList(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).build()),
                            new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mScanCallback);
                } catch (SecurityException e) {
                    // A missing scan permission surfaces here and ends the attempt with the
                    // exception's text.
                    finish(null, e.toString());
                }
            }

            private BluetoothGattCallback outer() {
                return this;
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Also taken from the callback, so finish can close the connection even if this
                // call comes before connectGatt has returned.
                mGatt = gatt;
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    gatt.discoverServices();
                } else {
                    // Any state other than a successful connect ends the attempt, including a
                    // disconnect later on; once finished, this call does nothing.
                    finish(null, "The Salto lock closed the connection");
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                BluetoothGattCharacteristic characteristic = DefaultBluetoothService.notifyingCharacteristic(gatt, SERVICE_UUID, CHARACTERISTIC_UUID);
                if (characteristic == null) {
                    finish(null, "Not a Salto lock");
                } else {
                    // The lock's answer comes back as a notification through
                    // onCharacteristicChanged; nothing here waits on the write itself.
                    DefaultBluetoothService.writeCharacteristic(gatt, characteristic, value);
                }
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Older platforms call this overload. It forwards the characteristic's current
                // value, so both overloads share one decoder.
                onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] decision) {
                SaltoAccessDecision[] decisions = SaltoAccessDecision.values();
                // Byte b in 1 to values().length maps to decisions[b - 1]; for example 1 gives the
                // first constant. Java bytes are signed, so values above 127 read as negative and
                // fall to the unknown case.
                if (decision.length == 1 && decision[0] >= 1 && decision[0] <= decisions.length) {
                    finish(new SaltoAccessResult(decisions[decision[0] - 1]), null);
                } else {
                    finish(null, "Unknown Salto decision");
                }
            }

            private void stopScan() {
                try {
                    scanner.stopScan(mScanCallback);
                } catch (SecurityException | IllegalStateException ignored) {
                    // the scan ended with the permission or Bluetooth
                }
            }

            // Synchronized because the timeout runs on the main thread while scan and GATT
            // callbacks may run on others, so the first caller wins. The steps run in order: drop
            // the timeout, stop the scan, disconnect and close GATT, then post the one listener
            // call.
            private synchronized void finish(SaltoAccessResult result, String error) {
                if (mFinished) {
                    return;
                }
                mFinished = true;
                mHandler.removeCallbacks(mTimeout);
                stopScan();
                if (mGatt != null) {
                    mGatt.disconnect();
                    mGatt.close();
                }
                mHandler.post(() -> listener.onSaltoAccessCompleted(result, error == null ? null : new SaltoError(error) {
                }));
            }
        };
    }

    /**
     * The stored value of the key, or null if it is gone.
     */
    private byte[] getValue(@NonNull SaltoKeyIdentifier key) {
        byte[] credentialId = Base64.decode(key.getCredentialId(), Base64.NO_WRAP);
        try (Database database = mDatabaseOpener.openDatabase();
             Cursor cursor = database.query("SELECT CredentialID, Value FROM SaltoKeys WHERE SaltoServerId = ?", key.getSaltoServerId().toString())) {
            while (cursor.moveToNext()) {
                if (Arrays.equals(cursor.getBlob(0), credentialId) && cursor.getString(1) != null) {
                    return cursor.getString(1).getBytes(StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }
}
