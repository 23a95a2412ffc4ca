// Stand-in for the cloud service: its FIDO UAF 1.0 server (requests with fresh challenges, UAFV1TLV responses checked).
package cloud;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Issues UAF registration, authentication and deregistration requests for the app's facet, and
 * checks the responses: the final challenge parameters (appID, an issued and unused challenge,
 * facetID), their hash in the signed data, and the signature (by the attestation key on
 * registration, by the registered key on authentication).
 */
public final class UafServer {
    public static final int REG_ASSERTION = 0x3E01, AUTH_ASSERTION = 0x3E02, KRD = 0x3E03, SIGNED_DATA = 0x3E04, SIGNATURE = 0x2E06,
            ATTESTATION_BASIC_SURROGATE = 0x3E08, KEYID = 0x2E09, FINAL_CHALLENGE_HASH = 0x2E0A, AAID = 0x2E0B, PUB_KEY = 0x2E0C;

    /** A registered key. */
    static final class Key {
        final String aaid;
        final String keyId;
        final byte[] publicKey;

        Key(String aaid, String keyId, byte[] publicKey) {
            this.aaid = aaid;
            this.keyId = keyId;
            this.publicKey = publicKey;
        }
    }

    private final SecureRandom random = new SecureRandom();
    /** The challenges issued and not yet answered, each with what it was issued for. */
    private final Map<String, String> challenges = new ConcurrentHashMap<>();
    volatile String facetId;

    JSONArray registrationRequest(String purpose, String username) throws Exception {
        return new JSONArray().put(request("Reg", purpose).put("username", username).put("policy", policy(null)));
    }

    JSONArray authenticationRequest(String purpose, Key key) throws Exception {
        return new JSONArray().put(request("Auth", purpose).put("policy", policy(key)));
    }

    JSONArray deregistrationRequest(Key key) throws Exception {
        return new JSONArray().put(new JSONObject().put("header", header("Dereg"))
                .put("authenticators", new JSONArray().put(new JSONObject().put("aaid", key.aaid).put("keyID", key.keyId))));
    }

    /** Checks a registration response to the request issued for purpose: the key it registers. */
    Key checkRegistration(JSONArray responses, String purpose) throws Exception {
        JSONObject response = responses.getJSONObject(0);
        Map<Integer, Tlv> assertion = assertion(response, REG_ASSERTION, purpose);
        Map<Integer, Tlv> krd = tlvs(assertion.get(KRD).value);
        checkFinalChallengeHash(krd, response);
        byte[] publicKey = krd.get(PUB_KEY).value;
        check(verifies(publicKey, assertion.get(KRD).encoded, tlvs(assertion.get(ATTESTATION_BASIC_SURROGATE).value).get(SIGNATURE).value), "attestation signature");
        return new Key(new String(krd.get(AAID).value, StandardCharsets.US_ASCII), base64Url(krd.get(KEYID).value), publicKey);
    }

    /** Checks an authentication response to the request issued for purpose, signed by key. */
    void checkAuthentication(JSONArray responses, String purpose, Key key) throws Exception {
        JSONObject response = responses.getJSONObject(0);
        Map<Integer, Tlv> assertion = assertion(response, AUTH_ASSERTION, purpose);
        Map<Integer, Tlv> signedData = tlvs(assertion.get(SIGNED_DATA).value);
        checkFinalChallengeHash(signedData, response);
        check(key.keyId.equals(base64Url(signedData.get(KEYID).value)), "keyID");
        check(verifies(key.publicKey, assertion.get(SIGNED_DATA).encoded, assertion.get(SIGNATURE).value), "signature");
    }

    private JSONObject request(String op, String purpose) throws Exception {
        String challenge = base64Url(randomBytes(32));
        challenges.put(challenge, purpose);
        return new JSONObject().put("header", header(op)).put("challenge", challenge);
    }

    private JSONObject header(String op) throws Exception {
        return new JSONObject().put("upv", new JSONObject().put("major", 1).put("minor", 0))
                .put("op", op).put("appID", facetId).put("serverData", base64Url(randomBytes(16)));
    }

    /** PIN (user verification 4), raw P-256 ECDSA, UAFV1TLV; for authentication the given key (its aaid excludes the rest). */
    private static JSONObject policy(Key key) throws Exception {
        JSONObject criteria = key != null
                ? new JSONObject().put("aaid", new JSONArray().put(key.aaid)).put("keyIDs", new JSONArray().put(key.keyId))
                : new JSONObject().put("userVerification", 4)
                        .put("authenticationAlgorithms", new JSONArray().put(1))
                        .put("assertionSchemes", new JSONArray().put("UAFV1TLV"));
        return new JSONObject().put("accepted", new JSONArray().put(new JSONArray().put(criteria)));
    }

    /** The entries of the response's assertion of this kind, once its final challenge parameters pass. */
    private Map<Integer, Tlv> assertion(JSONObject response, int kind, String purpose) throws Exception {
        JSONObject fcParams = new JSONObject(new String(Base64.getUrlDecoder().decode(response.getString("fcParams")), StandardCharsets.UTF_8));
        check(facetId.equals(fcParams.getString("appID")) && facetId.equals(fcParams.getString("facetID")), "appID or facetID");
        check(challenges.remove(fcParams.getString("challenge"), purpose), "challenge");
        String assertion = response.getJSONArray("assertions").getJSONObject(0).getString("assertion");
        return tlvs(tlvs(Base64.getUrlDecoder().decode(assertion)).get(kind).value);
    }

    private static void checkFinalChallengeHash(Map<Integer, Tlv> signed, JSONObject response) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(response.getString("fcParams").getBytes(StandardCharsets.UTF_8));
        check(Arrays.equals(hash, signed.get(FINAL_CHALLENGE_HASH).value), "final challenge hash");
    }

    private static void check(boolean condition, String what) throws GeneralSecurityException {
        if (!condition) {
            throw new GeneralSecurityException("Bad " + what);
        }
    }

    /** A raw (r||s) P-256 ECDSA SHA-256 signature checked against a raw X9.62 public key. */
    public static boolean verifies(byte[] publicKey, byte[] signed, byte[] signature) throws GeneralSecurityException {
        AlgorithmParameters curve = AlgorithmParameters.getInstance("EC");
        curve.init(new ECGenParameterSpec("secp256r1"));
        ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(publicKey, 1, 33)), new BigInteger(1, Arrays.copyOfRange(publicKey, 33, 65)));
        Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, curve.getParameterSpec(ECParameterSpec.class))));
        verifier.update(signed);
        return verifier.verify(signature);
    }

    /** One TLV entry: its value, and its whole encoding, which is what gets signed. */
    private static final class Tlv {
        final byte[] value;
        final byte[] encoded;

        Tlv(byte[] value, byte[] encoded) {
            this.value = value;
            this.encoded = encoded;
        }
    }

    /** The entries at one level of a UAF TLV structure (16-bit little-endian tags and lengths). */
    private static Map<Integer, Tlv> tlvs(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        Map<Integer, Tlv> entries = new HashMap<>();
        while (buffer.remaining() >= 4) {
            int start = buffer.position();
            int tag = buffer.getShort() & 0xFFFF;
            byte[] value = new byte[buffer.getShort() & 0xFFFF];
            buffer.get(value);
            entries.put(tag, new Tlv(value, Arrays.copyOfRange(bytes, start, buffer.position())));
        }
        return entries;
    }

    byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
