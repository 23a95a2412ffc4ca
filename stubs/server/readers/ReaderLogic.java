// Stand-in for a site reader's decisions, shared by the Bluetooth and NFC reader stand-ins (see the class comment).
package readers;

import cloud.CloudStandIn;
import cloud.UafServer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Stand-in for the decisions of a site's reader, shared by the Bluetooth and NFC reader stand-ins.
 * It speaks the SDK's reader protocol (little-endian TLVs): from the phone's request (credential id,
 * action) it makes a fresh challenge; from the phone's FIDO UAF authentication response it checks
 * that the final challenge covers that challenge and the action's challenge bytes, and that the
 * signature verifies with the key the cloud stand-in registered for the credential; then it grants
 * what its access list allows.
 */
class ReaderLogic {
    static final int CREDENTIAL = 0x8001, CHALLENGE = 0x8002, AUTHENTICATION = 0x8003, FACILITY = 0x8005,
            ACTION_ID = 0x8008, DECISION = 0x800A, OUTCOME = 0x800B, ACTION_NAME = 0x800C,
            REQUEST = 0x9007, REPLY = 0x9008, ACTION = 0x9009, READER = 0x900B;
    private static final byte ACCESS = (byte) 0xFF, ENUMERATE = 0x00;

    private final CloudStandIn cloud;
    final String name;
    final int facilityId;
    private final Map<Byte, String> actions;
    private final Set<String> granted = new HashSet<>();
    private String credentialId;
    private byte action;
    private byte[] challenge;

    ReaderLogic(CloudStandIn cloud, String name, int facilityId, Map<Byte, String> actions) {
        this.cloud = cloud;
        this.name = name;
        this.facilityId = facilityId;
        this.actions = actions;
    }

    /** Puts the credential on the reader's access list. */
    void grant(String credentialIdBase64) {
        granted.add(credentialIdBase64);
    }

    /** The phone's request: remembers the credential and action, and answers a fresh challenge. */
    byte[] request(byte[] message) {
        Map<Integer, byte[]> request = tlvs(message);
        if (request.containsKey(REQUEST)) {
            request = tlvs(request.get(REQUEST));
            action = request.get(ACTION_ID)[0];
        } else {
            action = ACCESS;
        }
        credentialId = Base64.getEncoder().encodeToString(request.get(CREDENTIAL));
        return tlv(CHALLENGE, newChallenge());
    }

    /** A fresh challenge, for the next authentication. */
    byte[] newChallenge() {
        challenge = new byte[16];
        new SecureRandom().nextBytes(challenge);
        return challenge;
    }

    /**
     * The phone's authentication, after an access request in the same message over NFC: the reply
     * with the reader's decision. The challenge is used up.
     */
    byte[] reply(byte[] message) throws Exception {
        Map<Integer, byte[]> authentication = tlvs(message);
        if (authentication.containsKey(CREDENTIAL)) {
            credentialId = Base64.getEncoder().encodeToString(authentication.get(CREDENTIAL));
            action = ACCESS;
        }
        byte[] actionChallenge = action == ACCESS ? new byte[0]
                : action == ENUMERATE ? new byte[]{0}
                : actions.containsKey(action) ? actionValue(action) : null;
        boolean allowed = actionChallenge != null && challenge != null && granted.contains(credentialId)
                && verifies(new String(authentication.get(AUTHENTICATION), StandardCharsets.UTF_8), concat(challenge, actionChallenge));
        challenge = null;
        if (action == ACCESS) {
            return tlv(REPLY, tlv(DECISION, new byte[]{(byte) (allowed ? 1 : 0)}));
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(tlv(OUTCOME, new byte[]{(byte) (allowed ? 1 : 0)}));
        if (action == ENUMERATE && allowed) {
            for (Byte id : actions.keySet()) {
                reply.write(tlv(ACTION, actionValue(id)));
            }
        }
        return tlv(REPLY, reply.toByteArray());
    }

    private byte[] actionValue(byte id) {
        return concat(tlv(ACTION_ID, new byte[]{id}), tlv(ACTION_NAME, actions.get(id).getBytes(StandardCharsets.UTF_8)));
    }

    /** The UAF response's final challenge names the expected challenge, and its assertion verifies with the registered key. */
    private boolean verifies(String response, byte[] expectedChallenge) throws Exception {
        byte[] publicKey = cloud.publicKey(credentialId);
        String keyId = cloud.keyId(credentialId);
        if (publicKey == null || keyId == null) {
            return false;
        }
        JSONObject json = new JSONObject(response);
        String fcParams = json.getString("fcParams");
        String challenge = new JSONObject(new String(Base64.getUrlDecoder().decode(fcParams), StandardCharsets.UTF_8)).getString("challenge");
        if (!challenge.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(expectedChallenge))) {
            return false;
        }
        byte[] assertion = tlvs(Base64.getUrlDecoder().decode(json.getJSONArray("assertions").getJSONObject(0).getString("assertion"))).get(UafServer.AUTH_ASSERTION);
        Map<Integer, byte[]> authAssertion = tlvs(assertion);
        byte[] signedData = tlv(UafServer.SIGNED_DATA, authAssertion.get(UafServer.SIGNED_DATA));
        Map<Integer, byte[]> signed = tlvs(authAssertion.get(UafServer.SIGNED_DATA));
        if (!Arrays.equals(signed.get(UafServer.FINAL_CHALLENGE_HASH), MessageDigest.getInstance("SHA-256").digest(fcParams.getBytes(StandardCharsets.US_ASCII)))
                || !Arrays.equals(signed.get(UafServer.KEYID), Base64.getUrlDecoder().decode(keyId))) {
            return false;
        }
        return UafServer.verifies(publicKey, signedData, authAssertion.get(UafServer.SIGNATURE));
    }

    static Map<Integer, byte[]> tlvs(byte[] bytes) {
        Map<Integer, byte[]> tlvs = new LinkedHashMap<>();
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() >= 4) {
            int tag = buffer.getShort() & 0xFFFF;
            byte[] value = new byte[buffer.getShort() & 0xFFFF];
            buffer.get(value);
            tlvs.put(tag, value);
        }
        return tlvs;
    }

    static byte[] tlv(int tag, byte[] value) {
        return ByteBuffer.allocate(4 + value.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) tag).putShort((short) value.length).put(value).array();
    }

    static byte[] concat(byte[] first, byte[] second) {
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }
}
