/*
 * STAND-IN, not project code: the logic of the native authenticator kernel "akuaf" that
 * KSAuthenticatorKernel loads (System.loadLibrary("akuaf")). The library itself is not available;
 * stubs/native/akuaf.c is a thin JNI shim whose initJni and processJni call the static methods of
 * this class with the same arguments (plus the kernel object, whose fields a native kernel reads
 * through JNI: mAkUafInfo of KsUafAuthenticatorKernel).
 *
 * It performs the FIDO UAF authenticator commands Register (0x3402), Sign (0x3403) and Deregister
 * (0x3404) of the UAF Authenticator Commands specification, with UAFV1TLV assertions (surrogate
 * basic attestation), using the ICryptoLayer it is handed for every key operation: key
 * generation, user verification (AK-managed matcher), signing, public key export, key removal and
 * wrapping. A key handle is the wrapped TLV of the KHAccessToken, username, KeyID and key
 * reference; the AK configuration the ASM stores for the kernel is the wrapped TLV of its counters.
 * GetInfo is answered by KsUafAuthenticatorKernel in Java and never reaches here.
 */
package akuaf;

import com.dorrotro.android.client.asm.authenticator.KsUafAuthenticatorKernel;
import com.dorrotro.android.client.asm.core.ICryptoLayer;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Outcome;
import com.dorrotro.android.uaf.asmcore.TLVCommandEncoder;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.dorrotro.android.uaf.asmcore.TLVCommandEncoder.*;

public final class UafAuthenticatorKernel {
    private static final String VERSION = "akuaf stand-in 1.0";
    private static final short AUTHENTICATOR_VERSION = 1;
    private static final byte AUTHENTICATION_MODE_USER_VERIFIED = 0x01;
    private static final byte AUTHENTICATION_MODE_TRANSACTION_CONFIRMED = 0x02;
    private static final int KEY_ID_LENGTH = 32;
    private static final int NONCE_LENGTH = 8;

    // Entries of the kernel's AK configuration and of its key handles (inside the wrapping)
    private static final short TAG_SIGN_COUNTER = 0x6225;
    private static final short TAG_REG_COUNTER = 0x6226;
    private static final short TAG_KEY_REFERENCE = 0x6227;

    // Entries of the user verification token made by the UVT matchers (UVTHelper)
    private static final short TAG_UVT_AAID = 0x6205;
    private static final short TAG_UVT_FINAL_CHALLENGE = 0x620A;

    private static final SecureRandom RANDOM = new SecureRandom();

    private UafAuthenticatorKernel() {
    }

    /**
     * Called by the shim's initJni.
     */
    public static String initJni(Object kernel) {
        return VERSION;
    }

    /**
     * Called by the shim's processJni: runs one command and returns its response.
     */
    public static byte[] processJni(Object kernel, ICryptoLayer cryptoLayer, byte[] request, Map<IAuthenticatorKernel.AKDataKeys, Object> params) {
        Tlv command = TLVCommandEncoder.parse(request).get(0);
        // Each response tag is its command tag + 0x200 (0x3402 -> 0x3602).
        short responseTag = (short) (command.tag + 0x200);
        KsUafAuthenticatorKernel.AkUafInfo info = (KsUafAuthenticatorKernel.AkUafInfo) readField(kernel, "mAkUafInfo");
        Operation operation = new Operation(info, cryptoLayer, TLVCommandEncoder.parse(command.value), params);
        try {
            switch (command.tag) {
                case TAG_UAFV1_REGISTER_CMD:
                    return operation.register();
                case TAG_UAFV1_SIGN_CMD:
                    return operation.sign();
                case TAG_UAFV1_DEREGISTER_CMD:
                    return operation.deregister();
                default:
                    throw new CommandFailure(UAF_CMD_STATUS_CMD_NOT_SUPPORTED);
            }
        } catch (CommandFailure failure) {
            return tlv(responseTag, tlv(TAG_STATUS_CODE, shortValue(failure.statusCode)));
        }
    }

    /**
     * Ends a command with the status code.
     */
    private static final class CommandFailure extends Exception {
        final short statusCode;

        CommandFailure(short statusCode) {
            this.statusCode = statusCode;
        }
    }

    private static final class Operation {
        private final KsUafAuthenticatorKernel.AkUafInfo mInfo;
        private final ICryptoLayer mCryptoLayer;
        private final List<Tlv> mCommand;
        private final Map<IAuthenticatorKernel.AKDataKeys, Object> mParams;
        private final byte[] mFinalChallengeHash;
        private final byte[] mKHAccessToken;
        private int mSignCounter;
        private int mRegCounter;

        Operation(KsUafAuthenticatorKernel.AkUafInfo info, ICryptoLayer cryptoLayer, List<Tlv> command, Map<IAuthenticatorKernel.AKDataKeys, Object> params) {
            mInfo = info;
            mCryptoLayer = cryptoLayer;
            mCommand = command;
            mParams = params;
            mFinalChallengeHash = find(command, TAG_FINAL_CHALLENGE_HASH);
            mKHAccessToken = find(command, TAG_KEYHANDLE_ACCESS_TOKEN);
        }

        byte[] register() throws CommandFailure {
            byte[] username = find(mCommand, TAG_USERNAME);
            byte[] attestationType = find(mCommand, TAG_ATTESTATION_TYPE);
            if (mFinalChallengeHash == null || mKHAccessToken == null || username == null || attestationType == null) {
                throw new CommandFailure(UAF_CMD_STATUS_PARAMS_INVALID);
            }
            if (readShort(attestationType, 0) != mInfo.attestationType) {
                throw new CommandFailure(UAF_CMD_STATUS_ATTESTATION_NOT_SUPPORTED);
            }
            readConfig();
            checkUserVerifyToken();

            byte[] keyReference = keyReference(check(mCryptoLayer.generateKey(mParams)));
            Signature signature = verifyUser(keyReference, true);

            byte[] keyID = new byte[KEY_ID_LENGTH];
            RANDOM.nextBytes(keyID);
            mRegCounter++;
            byte[] krd = tlv(TAG_UAFV1_KRD,
                    tlv(TAG_AAID, mInfo.aaid.getBytes(Charsets.utf8Charset)),
                    tlv(TAG_ASSERTION_INFO, ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN)
                            .putShort(AUTHENTICATOR_VERSION)
                            .put(AUTHENTICATION_MODE_USER_VERIFIED)
                            .putShort(mInfo.authenticationAlgorithm)
                            .putShort(mInfo.pubKeyAlgAndEncoding)
                            .array()),
                    tlv(TAG_FINAL_CHALLENGE_HASH, mFinalChallengeHash),
                    tlv(TAG_KEYID, keyID),
                    tlv(TAG_COUNTERS, intValue(mSignCounter), intValue(mRegCounter)),
                    tlv(TAG_PUB_KEY, check(mCryptoLayer.exportPublicKey(keyReference))));
            byte[] assertion = tlv(TAG_UAFV1_REG_ASSERTION, krd,
                    tlv(TAG_ATTESTATION_BASIC_SURROGATE, tlv(TAG_SIGNATURE, sign(keyReference, krd, signature))));

            byte[] keyHandle = check(mCryptoLayer.wrapObject(concat(
                    tlv(TAG_KEYHANDLE_ACCESS_TOKEN, mKHAccessToken),
                    tlv(TAG_USERNAME, username),
                    tlv(TAG_KEYID, keyID),
                    tlv(TAG_KEY_REFERENCE, keyReference))));

            return tlv(TAG_UAFV1_REGISTER_CMD_RESPONSE,
                    tlv(TAG_STATUS_CODE, shortValue(UAF_CMD_STATUS_OK)),
                    tlv(TAG_AUTHENTICATOR_ASSERTION, assertion),
                    tlv(TAG_KEYHANDLE, keyHandle),
                    tlv(TAG_AK_CONFIG, config()));
        }

        byte[] sign() throws CommandFailure {
            if (mFinalChallengeHash == null || mKHAccessToken == null) {
                throw new CommandFailure(UAF_CMD_STATUS_PARAMS_INVALID);
            }
            readConfig();
            checkUserVerifyToken();

            byte[] transaction = find(mCommand, TAG_TRANSACTION_CONTENT);
            if (transaction != null) {
                // The content must be the one the ASM had confirmed for this final challenge.
                byte[] token = find(mCommand, TAG_TRANSACTION_CONFIRMATION_TOKEN);
                if (token == null || !Arrays.equals(token, hash(concat(transaction, mFinalChallengeHash)))) {
                    throw new CommandFailure(UAF_CMD_STATUS_ACCESS_DENIED);
                }
            }

            // The key handles the caller may use: those made with the same KHAccessToken.
            List<byte[]> keyHandles = new ArrayList<>();
            List<List<Tlv>> contents = new ArrayList<>();
            for (byte[] keyHandle : findAll(mCommand, TAG_KEYHANDLE)) {
                List<Tlv> content = unwrapKeyHandle(keyHandle);
                if (content != null && Arrays.equals(find(content, TAG_KEYHANDLE_ACCESS_TOKEN), mKHAccessToken)) {
                    keyHandles.add(keyHandle);
                    contents.add(content);
                }
            }
            if (keyHandles.isEmpty()) {
                throw new CommandFailure(UAF_CMD_STATUS_ACCESS_DENIED);
            }

            if (keyHandles.size() > 1) {
                // The user has to choose: answer with the username of each key handle.
                ByteArrayOutputStream usernames = new ByteArrayOutputStream();
                for (int i = 0; i < keyHandles.size(); i++) {
                    write(usernames, tlv(TAG_USERNAME_AND_KEYHANDLE,
                            tlv(TAG_USERNAME, find(contents.get(i), TAG_USERNAME)),
                            tlv(TAG_KEYHANDLE, keyHandles.get(i))));
                }
                return tlv(TAG_UAFV1_SIGN_CMD_RESPONSE,
                        tlv(TAG_STATUS_CODE, shortValue(UAF_CMD_STATUS_OK)),
                        usernames.toByteArray());
            }

            byte[] keyReference = find(contents.get(0), TAG_KEY_REFERENCE);
            Signature signature = verifyUser(keyReference, false);

            byte[] nonce = new byte[NONCE_LENGTH];
            RANDOM.nextBytes(nonce);
            mSignCounter++;
            byte[] signedData = tlv(TAG_UAFV1_SIGNED_DATA,
                    tlv(TAG_AAID, mInfo.aaid.getBytes(Charsets.utf8Charset)),
                    tlv(TAG_ASSERTION_INFO, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN)
                            .putShort(AUTHENTICATOR_VERSION)
                            .put(transaction != null ? AUTHENTICATION_MODE_TRANSACTION_CONFIRMED : AUTHENTICATION_MODE_USER_VERIFIED)
                            .putShort(mInfo.authenticationAlgorithm)
                            .array()),
                    tlv(TAG_AUTHENTICATOR_NONCE, nonce),
                    tlv(TAG_FINAL_CHALLENGE_HASH, mFinalChallengeHash),
                    tlv(TAG_TRANSACTION_CONTENT_HASH, transaction != null ? hash(transaction) : new byte[0]),
                    tlv(TAG_KEYID, find(contents.get(0), TAG_KEYID)),
                    tlv(TAG_COUNTERS, intValue(mSignCounter)));
            byte[] assertion = tlv(TAG_UAFV1_AUTH_ASSERTION, signedData,
                    tlv(TAG_SIGNATURE, sign(keyReference, signedData, signature)));

            return tlv(TAG_UAFV1_SIGN_CMD_RESPONSE,
                    tlv(TAG_STATUS_CODE, shortValue(UAF_CMD_STATUS_OK)),
                    tlv(TAG_AUTHENTICATOR_ASSERTION, assertion),
                    tlv(TAG_AK_CONFIG, config()));
        }

        /**
         * Removes the keys of the given key handles that belong to the KeyID and KHAccessToken.
         */
        byte[] deregister() throws CommandFailure {
            byte[] keyID = find(mCommand, TAG_KEYID);
            if (keyID == null || mKHAccessToken == null) {
                throw new CommandFailure(UAF_CMD_STATUS_PARAMS_INVALID);
            }
            for (byte[] keyHandle : findAll(mCommand, TAG_KEYHANDLE)) {
                List<Tlv> content = unwrapKeyHandle(keyHandle);
                if (content == null || !Arrays.equals(find(content, TAG_KEYID), keyID)) {
                    continue;
                }
                if (!Arrays.equals(find(content, TAG_KEYHANDLE_ACCESS_TOKEN), mKHAccessToken)) {
                    throw new CommandFailure(UAF_CMD_STATUS_ACCESS_DENIED);
                }
                mCryptoLayer.removeKey(find(content, TAG_KEY_REFERENCE));
                checkStatus();
            }
            return tlv(TAG_UAFV1_DEREGISTER_CMD_RESPONSE, tlv(TAG_STATUS_CODE, shortValue(UAF_CMD_STATUS_OK)));
        }

        /**
         * Without an AK-managed matcher the ASM verified the user: its token must be made for
         * this authenticator and final challenge.
         */
        private void checkUserVerifyToken() throws CommandFailure {
            if (isAKManagedMatcher()) {
                return;
            }
            byte[] uvt = find(mCommand, TAG_USERVERIFY_TOKEN);
            if (uvt == null) {
                throw new CommandFailure(UAF_CMD_STATUS_ACCESS_DENIED);
            }
            List<Tlv> token = TLVCommandEncoder.parse(uvt);
            if (!Arrays.equals(find(token, TAG_UVT_AAID), mInfo.aaid.getBytes(Charsets.utf8Charset))
                    || !Arrays.equals(find(token, TAG_UVT_FINAL_CHALLENGE), mFinalChallengeHash)) {
                throw new CommandFailure(UAF_CMD_STATUS_ACCESS_DENIED);
            }
        }

        /**
         * With an AK-managed matcher the user is verified now, through the crypto layer; its
         * result may carry the Signature the verification unlocked.
         */
        private Signature verifyUser(byte[] keyReference, boolean forRegistration) throws CommandFailure {
            if (!isAKManagedMatcher()) {
                return null;
            }
            ICryptoLayer.OutParams result = mCryptoLayer.verifyUser(keyReference, forRegistration, mParams);
            if (result == null) {
                checkStatus();
                throw new CommandFailure(UAF_CMD_STATUS_ERR_UNKNOWN);
            }
            return (Signature) readField(result, "m_Signature");
        }

        private boolean isAKManagedMatcher() {
            IAuthenticatorDescriptor descriptor = (IAuthenticatorDescriptor) mParams.get(IAuthenticatorKernel.AKDataKeys.DESCRIPTOR);
            return descriptor != null && descriptor.isAKManagedMatcher();
        }

        private byte[] sign(byte[] keyReference, byte[] data, Signature signature) throws CommandFailure {
            return check(mCryptoLayer.signData(keyReference, data, mParams, signature));
        }

        private List<Tlv> unwrapKeyHandle(byte[] keyHandle) {
            byte[] content = mCryptoLayer.unwrapObject(keyHandle);
            if (content == null) {
                return null;
            }
            try {
                return TLVCommandEncoder.parse(content);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        private void readConfig() throws CommandFailure {
            byte[] config = find(mCommand, TAG_AK_CONFIG);
            if (config == null || config.length == 0) {
                return;
            }
            List<Tlv> counters = TLVCommandEncoder.parse(check(mCryptoLayer.unwrapObject(config)));
            mSignCounter = readInt(find(counters, TAG_SIGN_COUNTER), 0);
            mRegCounter = readInt(find(counters, TAG_REG_COUNTER), 0);
        }

        private byte[] config() throws CommandFailure {
            return check(mCryptoLayer.wrapObject(concat(
                    tlv(TAG_SIGN_COUNTER, intValue(mSignCounter)),
                    tlv(TAG_REG_COUNTER, intValue(mRegCounter)))));
        }

        /**
         * A crypto layer result; null ends the command with the layer's status.
         */
        private byte[] check(byte[] result) throws CommandFailure {
            if (result == null) {
                checkStatus();
                throw new CommandFailure(UAF_CMD_STATUS_ERR_UNKNOWN);
            }
            return result;
        }

        /**
         * Ends the command when the crypto layer reports a failure in its statusCode.
         */
        private void checkStatus() throws CommandFailure {
            Object statusCode = readField(mCryptoLayer, "statusCode");
            if (statusCode != null && (Integer) statusCode != Outcome.SUCCESS.getCalErrorCode()) {
                throw new CommandFailure(fromOutcome(Outcome.fromCalErrorCode((Integer) statusCode)));
            }
        }
    }

    /**
     * The key reference inside the crypto layer's key: a 2-byte little-endian length (which
     * counts a trailing zero byte), then the reference and the zero byte.
     */
    private static byte[] keyReference(byte[] key) {
        int length = readShort(key, 0) & 0xFFFF;
        return Arrays.copyOfRange(key, 2, 2 + length - 1);
    }

    private static byte[] hash(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            write(output, part);
        }
        return output.toByteArray();
    }

    private static void write(ByteArrayOutputStream output, byte[] data) {
        output.write(data, 0, data.length);
    }

    /**
     * Reads a field the way the native kernel does through JNI, whatever its access modifier;
     * null when the object has no such field.
     */
    private static Object readField(Object object, String name) {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}
