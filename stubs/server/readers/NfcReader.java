// Stand-in for an NFC reader of a site (see the class comment).
package readers;

import android.nfc.cardemulation.HostApduService;

import cloud.CloudStandIn;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

/**
 * Stand-in for an NFC reader: while the phone is held to it, it sends its commands (APDUs) to the
 * phone's host card emulation service: SELECT of the SDK's application id, AUTHENTICATE with its
 * challenge, site and name, and, once the phone answers with its request and authentication
 * response, DECISION with the reply {@link ReaderLogic} decides. Its challenge stays the same
 * until the phone has answered it.
 */
public class NfcReader {
    private static final byte[] AID = {(byte) 0xF0, 0x4D, 0x41, 0x43, 0x43, 0x45, 0x53};

    private final ReaderLogic logic;
    private byte[] challenge;

    public NfcReader(CloudStandIn cloud, String name, int facilityId) {
        logic = new ReaderLogic(cloud, name, facilityId, Collections.emptyMap());
    }

    /** Puts the credential on the reader's access list. */
    public void grant(String credentialIdBase64) {
        logic.grant(credentialIdBase64);
    }

    /**
     * The phone held to the reader once, until the field goes.
     *
     * @return the decision sent to the phone, or null when it has none yet
     */
    public Byte tap(HostApduService phone) throws Exception {
        try {
            if (!status(phone.processCommandApdu(command(0x00, 0xA4, 0x04, AID), null), 0x9000)) {
                return null;
            }
            if (challenge == null) {
                challenge = logic.newChallenge();
            }
            byte[] reader = ReaderLogic.tlv(ReaderLogic.READER, ReaderLogic.concat(ReaderLogic.concat(
                    ReaderLogic.tlv(ReaderLogic.CHALLENGE, challenge),
                    ReaderLogic.tlv(ReaderLogic.FACILITY, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(logic.facilityId).array())),
                    ReaderLogic.tlv(ReaderLogic.ACTION_NAME, logic.name.getBytes(StandardCharsets.UTF_8))));
            byte[] answer = phone.processCommandApdu(command(0x80, 0x01, 0x00, reader), null);
            if (status(answer, 0x9100)) {
                return null;
            }
            challenge = null;
            if (!status(answer, 0x9000)) {
                return null;
            }
            byte[] reply = logic.reply(Arrays.copyOf(answer, answer.length - 2));
            phone.processCommandApdu(command(0x80, 0x02, 0x00, reply), null);
            return ReaderLogic.tlvs(ReaderLogic.tlvs(reply).get(ReaderLogic.REPLY)).get(ReaderLogic.DECISION)[0];
        } finally {
            phone.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        }
    }

    private static byte[] command(int cla, int ins, int p1, byte[] data) {
        byte[] command = new byte[5 + data.length];
        command[0] = (byte) cla;
        command[1] = (byte) ins;
        command[2] = (byte) p1;
        command[4] = (byte) data.length;
        System.arraycopy(data, 0, command, 5, data.length);
        return command;
    }

    private static boolean status(byte[] response, int sw) {
        return response.length >= 2 && ((response[response.length - 2] & 0xFF) << 8 | (response[response.length - 1] & 0xFF)) == sw;
    }
}
