// Stand-in for a Bluetooth LE device, the part the reader and Salto lock stand-ins share.
package readers;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.UUID;

/**
 * A Bluetooth LE device played through Robolectric's Bluetooth shadows: its advertisements reach the
 * phone's running scans, and a phone that connects finds one service with one characteristic, which
 * it writes and the device answers by notifying it.
 */
abstract class GattPeripheral implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    final BluetoothDevice device;
    private final UUID service;
    private final UUID characteristic;

    GattPeripheral(String address, UUID service, UUID characteristic) {
        this.service = service;
        this.characteristic = characteristic;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    /** One advertisement with this scan record, heard by the phone's running scans at this signal strength. */
    void advertise(byte[] record, int rssi) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The notification answering what the phone wrote on this connection, or null for none. */
    abstract byte[] answer(BluetoothGatt gatt, byte[] written);

    /** A phone connects: called before it is told. */
    void connected(BluetoothGatt gatt) {
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic gattCharacteristic = new BluetoothGattCharacteristic(characteristic,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        gattService.addCharacteristic(gattCharacteristic);
        shadow.addDiscoverableService(gattService);
        shadow.allowCharacteristicNotification(gattCharacteristic);
        BluetoothGattCallback phone = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                phone.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                phone.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
                byte[] message = written.getValue();
                phone.onCharacteristicWrite(gatt, written, status);
                // The answer reaches the phone synchronously: it is delivered within this
                // onCharacteristicWrite call, right after the phone's own write callback and on
                // the same thread. On Android, a real device's notification instead arrives later,
                // through a separate onCharacteristicChanged call.
                byte[] answer = answer(gatt, message);
                if (answer != null) {
                    phone.onCharacteristicChanged(gatt, written, answer);
                }
            }
        });
        connected(gatt);
        shadow.notifyConnection(device.getAddress());
    }
}
