/*
 * Runs one reader exchange over Bluetooth LE for each call to exchange. It connects to the device,
 * finds the reader's characteristic with notifications on, and writes the action's opening
 * message. It then answers each challenge the reader notifies with the signer's output, until a
 * notification carries no challenge and is parsed as the result. All state for one exchange lives
 * in an anonymous GATT callback that starts the connection from its own initializer. A main-thread
 * handler times the whole exchange out, and finish ends it exactly once, closing the connection
 * and posting the outcome to the main thread.
 */
package com.mellarel.security.mobileaccess;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import java.util.UUID;
import java.util.concurrent.TimeoutException;

import rx.Observable;
import rx.functions.Action2;
import rx.functions.Func1;

/**
 * Talks to readers over Bluetooth on behalf of the connection manager. A reader offers one GATT
 * service with one characteristic: the phone writes its messages to it and the reader answers by
 * notifying it (see {@link ReaderProtocol}).
 */
class DefaultBluetoothService {
    /**
     * Both must be present on the reader: notifyingCharacteristic looks the service up first and
     * then this characteristic inside it, and either missing ends the exchange as
     * ReaderUnavailable.
     */
    static final UUID SERVICE_UUID = UUID.fromString("6d2c0001-4a1b-4f5e-9c3d-2b8a7e6f1d40");
    static final UUID CHARACTERISTIC_UUID = UUID.fromString("6d2c0002-4a1b-4f5e-9c3d-2b8a7e6f1d40");
    /** How long a reader may take over the whole exchange, the user's verification included. */
    private static final long TIMEOUT_MS = 60_000;

    @NonNull private final Context mContext;
    @NonNull private final MobileCredentialService mMobileCredentialService;
    /**
     * Bound to the main looper, so the timeout runnable and every done callback run on the main
     * thread, whatever thread GATT or the signer calls back on.
     */
    @NonNull private final Handler mHandler = new Handler(Looper.getMainLooper());

    DefaultBluetoothService(@NonNull Context context,
                            @NonNull MobileCredentialService mobileCredentialService,
                            @NonNull Environment environment) {
        mContext = context;
        mMobileCredentialService = mobileCredentialService;
    }

    /**
     * The credential of the site, or null if the phone has none there.
     */
    @Nullable
    DefaultMobileCredential getCredential(int facilityId) {
        // Returns the first match in the service's order; revoked credentials are passed over, so
        // a site whose only credentials are revoked gives null.
        for (MobileCredential credential : mMobileCredentialService.getMobileCredentials()) {
            if (credential.getFacilityId() == facilityId && !credential.isRevoked()) {
                return (DefaultMobileCredential) credential;
            }
        }
        return null;
    }

    /**
     * Runs the action at the reader. The outcome, a result or an error, is given once, on the main
     * thread.
     *
     * @param signer signs the reader's challenge, giving the TLV to send back
     */
    void exchange(@NonNull BluetoothDevice device, @NonNull DefaultMobileCredential credential, @NonNull AuthenticationAction action,
                  @NonNull Func1<byte[], Observable<byte[]>> signer, @NonNull Action2<AuthenticationResult, Throwable> done) {
        // The object is never stored here: its initializer starts the connection and passes itself
        // as the GATT callback, so each call gets its own fresh state.
        new BluetoothGattCallback() {
            private BluetoothGatt mGatt;
            private BluetoothGattCharacteristic mCharacteristic;
            // Set once by finish and checked by both finish and write, so the outcome is reported
            // once and nothing is written after the connection is closed.
            private boolean mFinished;
            private final Runnable mTimeout = () -> finish(null, ReaderConnectionError.unexpected(new TimeoutException("The reader did not answer")));

            {
                // Scheduled before connecting, so a reader that never connects also ends in the
                // timeout error; finish removes it on any other outcome.
                mHandler.postDelayed(mTimeout, TIMEOUT_MS);
                try {
                    BluetoothGatt gatt = device.connectGatt(mContext, false, this);
                    // onConnectionStateChange may already have stored the gatt it received before
                    // connectGatt returns, so this only fills the field when it is still empty.
                    if (mGatt == null) {
                        mGatt = gatt;
                    }
                } catch (SecurityException e) {
                    // On Android 12 and later, connecting without the Bluetooth connect permission
                    // throws SecurityException; mGatt is still null then, so finish has nothing to
                    // close.
                    finish(null, ReaderConnectionError.unexpected(e));
                }
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Kept so finish can close the connection even when the initializer has not yet
                // stored the handle.
                mGatt = gatt;
                // Only a successful connection goes on to discovery. Any other change ends the
                // exchange: before a characteristic was found it counts as the reader being
                // unavailable, and after it as the reader closing mid-exchange.
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    gatt.discoverServices();
                } else if (mCharacteristic == null) {
                    finish(null, new ReaderConnectionError.ReaderUnavailable());
                } else {
                    finish(null, new ReaderConnectionError.RemoteClose());
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // A missing service or characteristic, or notifications that cannot be turned on,
                // all end the exchange the same way here.
                BluetoothGattCharacteristic characteristic = notifyingCharacteristic(gatt, SERVICE_UUID, CHARACTERISTIC_UUID);
                if (characteristic == null) {
                    finish(null, new ReaderConnectionError.ReaderUnavailable());
                    return;
                }
                // Must be set before write, which writes to it, and from here on a disconnect is
                // reported as RemoteClose rather than ReaderUnavailable.
                mCharacteristic = characteristic;
                write(action.getMessageBytes(credential));
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // The older callback carries the value in the characteristic itself; it is
                // forwarded so both Android versions share one handler.
                onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] message) {
                try {
                    // A null challenge marks the reader's final message, which is parsed as the
                    // result along with the credential id in Base64 without line breaks. Otherwise
                    // the challenge is signed and the answer written back, which can repeat for
                    // several rounds.
                    byte[] challenge = ReaderProtocol.challenge(message);
                    if (challenge == null) {
                        finish(ReaderProtocol.result(message, action, Base64.encodeToString(credential.getCredentialId(), Base64.NO_WRAP)), null);
                    } else {
                        // Signing may take as long as the user's verification and can answer on
                        // any thread, which is why write is synchronized and the timeout covers
                        // this wait; a signing error ends the exchange.
                        signer.call(challenge).subscribe(this::write, e -> finish(null, e));
                    }
                } catch (ProtocolViolationException e) {
                    // A message that breaks the reader protocol ends the exchange with that
                    // exception as the error.
                    finish(null, e);
                }
            }

            // Synchronized with finish, so a write either completes before the connection is
            // closed or is dropped after it.
            private synchronized void write(byte[] message) {
                if (mFinished) {
                    return;
                }
                writeCharacteristic(mGatt, mCharacteristic, message);
            }

            // The first caller wins: timeout, disconnect, protocol error or result. Later calls
            // return at once, so done is called exactly once.
            private synchronized void finish(AuthenticationResult result, Throwable error) {
                if (mFinished) {
                    return;
                }
                mFinished = true;
                mHandler.removeCallbacks(mTimeout);
                if (mGatt != null) {
                    mGatt.disconnect();
                    mGatt.close();
                }
                // Posted rather than called directly, so the caller always gets the outcome on the
                // main thread, after the connection is already closed.
                mHandler.post(() -> done.call(result, error));
            }
        };
    }

    /**
     * The characteristic of the discovered service, with its notifications on, or null if the
     * device offers none.
     */
    @Nullable
    static BluetoothGattCharacteristic notifyingCharacteristic(@NonNull BluetoothGatt gatt, @NonNull UUID serviceUuid, @NonNull UUID characteristicUuid) {
        // getService returns null when discovery did not find the service, which makes the whole
        // lookup give null.
        BluetoothGattService service = gatt.getService(serviceUuid);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(characteristicUuid);
        // Turning notifications on can fail; that case also gives null, because without
        // notifications the reader's answers would never arrive.
        return characteristic == null || !gatt.setCharacteristicNotification(characteristic, true) ? null : characteristic;
    }

    /**
     * Writes the message to the characteristic, through the call this Android version offers.
     */
    @SuppressWarnings("deprecation")
    static void writeCharacteristic(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] message) {
        // From Android 13 the value is passed with the write; before that it has to be set on the
        // characteristic first. WRITE_TYPE_DEFAULT asks the reader to acknowledge each write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(characteristic, message, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else {
            characteristic.setValue(message);
            gatt.writeCharacteristic(characteristic);
        }
    }
}
