// Stand-in for a Bluetooth LE reader of a site (see the class comment).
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

import cloud.CloudStandIn;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for a Bluetooth LE reader, played through Robolectric's Bluetooth shadows. It advertises
 * its service UUID, name, transmit power (0 dBm, so the path loss is minus the RSSI) and its
 * manufacturer data (version 1, site, manual and automatic connect path loss, flags) to the phone's
 * running scans, and answers the phone's writes to its characteristic with notifications, as
 * {@link ReaderLogic} decides.
 */
public class BleReader implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    static final UUID SERVICE = UUID.fromString("6d2c0001-4a1b-4f5e-9c3d-2b8a7e6f1d40");
    static final UUID CHARACTERISTIC = UUID.fromString("6d2c0002-4a1b-4f5e-9c3d-2b8a7e6f1d40");

    private final ReaderLogic logic;
    private final BluetoothDevice device;
    private final int manualPathLoss;
    private final int autoPathLoss;
    private final boolean nfc;
    private BluetoothGatt connection;
    private boolean challenged;

    public BleReader(CloudStandIn cloud, String address, String name, int facilityId, int manualPathLoss, int autoPathLoss,
                     boolean nfc, Map<Byte, String> actions) {
        logic = new ReaderLogic(cloud, name, facilityId, actions);
        this.manualPathLoss = manualPathLoss;
        this.autoPathLoss = autoPathLoss;
        this.nfc = nfc;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    public String getAddress() {
        return device.getAddress();
    }

    /** Puts the credential on the reader's access list. */
    public void grant(String credentialIdBase64) {
        logic.grant(credentialIdBase64);
    }

    /** One advertisement, heard by the phone's running scans at this signal strength. */
    public void advertise(int rssi) {
        byte[] name = logic.name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer record = ByteBuffer.allocate(3 + 18 + 3 + 12 + 2 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06});
        record.put(new byte[]{17, 0x07}).putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        record.put(new byte[]{2, 0x0A, 0});
        record.put(new byte[]{11, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 1}).putInt(logic.facilityId)
                .put((byte) manualPathLoss).put((byte) autoPathLoss).put((byte) (nfc ? 2 : 0));
        record.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Goes out of range: a connection drops. */
    public void leave() {
        if (connection != null) {
            shadowOf(connection).notifyDisconnection(device.getAddress());
            connection = null;
        }
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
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
                if (connection != gatt) {
                    return;
                }
                byte[] answer;
                try {
                    answer = challenged ? logic.reply(message) : logic.request(message);
                } catch (Exception e) {
                    leave();
                    return;
                }
                challenged = !challenged;
                phone.onCharacteristicChanged(gatt, written, answer);
            }
        });
        connection = gatt;
        challenged = false;
        shadow.notifyConnection(device.getAddress());
    }
}
