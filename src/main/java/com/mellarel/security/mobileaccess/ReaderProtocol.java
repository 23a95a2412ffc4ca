/*
 * Builds and reads the messages the phone exchanges with a reader. sign turns the reader's
 * challenge into a UAF authentication request, runs it through FidoService and wraps the JSON
 * answer in a TLV to send, while challenge and result read the reader's two kinds of message. Both
 * readers go through parse, which accepts only a buffer holding exactly one TLV and reports a
 * malformed message as a ProtocolViolationException carrying the message in hex. The class holds
 * no state, so its methods can be called in whatever order the exchange reaches them.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

/**
 * The exchange with a reader, the same over Bluetooth and NFC, in little-endian TLVs: the phone
 * sends the action's request, the reader answers with a fresh challenge, the phone answers with the
 * FIDO UAF authentication response over that challenge followed by the action's challenge bytes,
 * and the reader answers with its decision.
 */
final class ReaderProtocol {
    /** The reader's random challenge. */
    static final short TAG_CHALLENGE = (short) 0x8002;
    /** The UAF authentication response, as UTF-8 JSON. */
    static final short TAG_AUTHENTICATION = (short) 0x8003;
    /** NFC: the site of the reader, 4 bytes. */
    static final short TAG_FACILITY = (short) 0x8005;
    /** The access decision byte. */
    static final short TAG_DECISION = (short) 0x800A;
    /** The outcome of an action: 1 when done. */
    static final short TAG_OUTCOME = (short) 0x800B;
    /** The reader's final reply, holding a decision or an outcome and the actions it offers. */
    static final short TAG_REPLY = (short) 0x9008;
    /** An action the reader offers: its id (0x8008) and name (0x800C). */
    static final short TAG_ACTION = (short) 0x9009;
    /** NFC: the reader's challenge and site. */
    static final short TAG_READER = (short) 0x900B;

    private ReaderProtocol() {
    }

    /**
     * Signs the reader's challenge and the action's challenge bytes with the credential's FIDO key.
     * The request names no AppID, so the UAF client takes the app's facet, under which the
     * credential was registered; the authenticator holding the key verifies the user as it was
     * registered to.
     *
     * @return the TLV carrying the authentication response
     */
    @NonNull
    static Observable<byte[]> sign(@NonNull FidoService fidoService, int facilityId, @NonNull String readerName,
                                   @NonNull byte[] readerChallenge, @NonNull AuthenticationAction action) {
        try {
            // The request is a one-element array of UAF requests, and serverData is fixed. The
            // signed challenge is the reader's bytes followed by the action's bytes, encoded as
            // base64url without padding: a 16-byte reader challenge and 4 action bytes make 20
            // bytes, written as 27 characters.
            JSONObject request = new JSONObject()
                    .put("header", new JSONObject()
                            .put("upv", new JSONObject().put("major", 1).put("minor", 0))
                            .put("op", "Auth")
                            .put("appID", "")
                            .put("serverData", "reader"))
                    .put("challenge", Base64.encodeToString(ArrayUtils.concat(readerChallenge, action.getChallengeBytes()),
                            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING))
                    .put("policy", new JSONObject().put("accepted", new JSONArray().put(new JSONArray().put(new JSONObject()
                            .put("authenticationAlgorithms", new JSONArray().put(1))
                            .put("assertionSchemes", new JSONArray().put("UAFV1TLV"))))));
            // The facility ID and reader name go to FidoService with the request, and the response
            // string is encoded as UTF-8 into one TAG_AUTHENTICATION TLV.
            return fidoService.authenticate(new JSONArray().put(request), facilityId, readerName)
                    .map(response -> new TLVWrapper(TAG_AUTHENTICATION, response.getBytes(StandardCharsets.UTF_8)).serialize());
        } catch (JSONException e) {
            // A failure to build the JSON is delivered through the Observable, so callers handle
            // every failure in one error path.
            return Observable.error(e);
        }
    }

    /**
     * The reader's challenge in its message, or null if the message is its final reply instead.
     */
    static byte[] challenge(@NonNull byte[] message) throws ProtocolViolationException {
        TLVWrapper tlv = parse(message);
        // The null lets the caller tell a reader that replied at once from one that sent a
        // challenge.
        if (tlv.getTag() == TAG_REPLY) {
            return null;
        }
        // Any other tag, or a challenge with no bytes, is rejected.
        if (tlv.getTag() != TAG_CHALLENGE || tlv.getLength() == 0) {
            throw new ProtocolViolationException(CredentialItems.hex(message));
        }
        return tlv.getValue();
    }

    /**
     * The outcome in the reader's final reply to the action.
     */
    @NonNull
    static AuthenticationResult result(@NonNull byte[] reply, @NonNull AuthenticationAction action, @NonNull String deviceId) throws ProtocolViolationException {
        TLVWrapper tlv = parse(reply);
        try {
            if (tlv.getTag() != TAG_REPLY) {
                throw new FatalError("Not a reply");
            }
            // Action id 0xFF is answered with the byte under TAG_DECISION, turned into an access
            // result for the device.
            if (action.getId() == (byte) 0xFF) {
                return new AccessResultImpl(deviceId, tlv.getByteValueForKey(TAG_DECISION));
            }
            // Every other action reads TAG_OUTCOME, including the enumeration with id 0x00. Only
            // the value 1 counts as done, so 0 and 2 both give false.
            boolean done = tlv.getByteValueForKey(TAG_OUTCOME) == 1;
            if (action.getId() != 0x00) {
                return new OverrideResult(action, done);
            }
            // For id 0x00, each TAG_ACTION entry that getAll finds becomes an AuthenticationAction
            // offered by the reader.
            List<AuthenticationAction> actions = new ArrayList<>();
            for (TLVWrapper offered : tlv.getAll(TAG_ACTION)) {
                actions.add(new AuthenticationAction(offered));
            }
            return new ReaderActionEnumeratedResult(done, actions);
        } catch (RuntimeException e) {
            // Any RuntimeException raised while reading the reply is reported the same way as a
            // malformed message, with the reply in hex.
            throw new ProtocolViolationException(CredentialItems.hex(reply));
        }
    }

    @NonNull
    private static TLVWrapper parse(@NonNull byte[] message) throws ProtocolViolationException {
        try {
            TLVWrapper tlv = new TLVWrapper(message);
            // The header takes 4 bytes, so the buffer must be exactly the value length plus 4. A
            // 16-byte challenge arrives as 20 bytes, and a 21-byte buffer is rejected.
            if (tlv.getLength() + 4 != message.length) {
                throw new FatalError("Trailing bytes");
            }
            return tlv;
        } catch (RuntimeException e) {
            // Failures inside TLVWrapper are mapped here too, so callers only ever handle
            // ProtocolViolationException.
            throw new ProtocolViolationException(CredentialItems.hex(message));
        }
    }
}
