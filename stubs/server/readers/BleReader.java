// Stand-in for a Bluetooth LE reader of a site (see the class comment).
package readers;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;

import cloud.CloudStandIn;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for a Bluetooth LE reader, played through Robolectric's Bluetooth shadows. It advertises
 * its service UUID, name, transmit power (0 dBm, so the path loss is minus the RSSI) and its
 * manufacturer data (version 1, site, manual and automatic connect path loss, flags) to the phone's
 * running scans, and answers the phone's writes to its characteristic with notifications, as
 * {@link ReaderLogic} decides.
 */
public class BleReader extends GattPeripheral {
    static final UUID SERVICE = UUID.fromString("6d2c0001-4a1b-4f5e-9c3d-2b8a7e6f1d40");
    static final UUID CHARACTERISTIC = UUID.fromString("6d2c0002-4a1b-4f5e-9c3d-2b8a7e6f1d40");

    private final ReaderLogic logic;
    private final int manualPathLoss;
    private final int autoPathLoss;
    private final boolean nfc;
    private BluetoothGatt connection;
    private boolean challenged;

    public BleReader(CloudStandIn cloud, String address, String name, int facilityId, int manualPathLoss, int autoPathLoss,
                     boolean nfc, Map<Byte, String> actions) {
        super(address, SERVICE, CHARACTERISTIC);
        logic = new ReaderLogic(cloud, name, facilityId, actions);
        this.manualPathLoss = manualPathLoss;
        this.autoPathLoss = autoPathLoss;
        this.nfc = nfc;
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
        advertise(record.array(), rssi);
    }

    /** Goes out of range: a connection drops. */
    public void leave() {
        if (connection != null) {
            shadowOf(connection).notifyDisconnection(device.getAddress());
            connection = null;
        }
    }

    @Override
    byte[] answer(BluetoothGatt gatt, byte[] message) {
        if (connection != gatt) {
            return null;
        }
        byte[] answer;
        try {
            answer = challenged ? logic.reply(message) : logic.request(message);
        } catch (Exception e) {
            leave();
            return null;
        }
        challenged = !challenged;
        return answer;
    }

    @Override
    void connected(BluetoothGatt gatt) {
        connection = gatt;
        challenged = false;
    }
}
