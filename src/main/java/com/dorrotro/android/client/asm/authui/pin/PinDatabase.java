/*
 * Keeps the PIN enrollment record as one JSON entry under a fixed key in an authenticator store
 * opened for the given storage name. read and write turn a PinData object into and out of that
 * entry with Gson. convert seeds the entry once, using matcher data that AKConfig pulls from the
 * stored AK config in either a versioned binary layout or a tag-length-value list. PinLength is a
 * separate checked min/max pair.
 */
package com.dorrotro.android.client.asm.authui.pin;

import android.content.Context;
import android.util.Base64;

import com.garletra.android.framework.tm.core.prov.CryptoModule;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.authenticator.KsUafCryptoLayer;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.uaf.asmcore.AuthenticatorDatabaseFactory;
import com.dorrotro.android.uaf.asmcore.BoundAuthenticatorDatabase;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;
import java.util.Arrays;

public class PinDatabase {
    public static final int DEFAULT_PIN_MIN_LENGTH = 4;
    public static final int DEFAULT_PIN_MAX_LENGTH = 4;

    private static final String logTag = PinDatabase.class.getSimpleName();

    private BoundAuthenticatorDatabase database;
    /**
     * The single key under which the whole PinData JSON lives; read, write and convert all use it.
     */
    private static String enrollmentKey = "PIN_ENROLLMENT";

    /**
     * Store setup failures are rethrown unchecked, so a constructed instance always holds a store.
     */
    public PinDatabase(Context context, String asmStorageName) {
        try {
            database = (BoundAuthenticatorDatabase) AuthenticatorDatabaseFactory.createAuthenticatorStore(false, asmStorageName, new CryptoModule(asmStorageName, context), context, null);
        } catch (AsmException e) {
            throw new IllegalArgumentException("Failed to read PIN DB for " + asmStorageName, e);
        }
    }

    /**
     * Can be called repeatedly, because an existing enrollment entry makes it return at once.
     * Otherwise, when the store has registrations, the AK config's matcher data becomes the PIN
     * data with length 4. With no registrations, nothing is written.
     */
    public void convert() {
        try {
            if (database.getValue(enrollmentKey) != null) {
                return;
            }

            byte[] userVerificationDatas = null;
            if (database.hasRegistrations()) {
                try {
                    AKConfig config = new AKConfig();
                    config.decode(database.getAKConfig());
                    userVerificationDatas = Arrays.copyOf(config.matcherData, config.matcherData.length);
                } catch (Exception e) {
                    Logger.e(logTag, "PIN DB converter failed to decode AK config ", e);
                    database.eraseDatabase();
                }
            }

            if (userVerificationDatas != null) {
                // Existing registrations: reuse their matcher data as the stored PIN data
                PinData pinData = new PinData();
                pinData.setData(userVerificationDatas)
                        .setPinLength(DEFAULT_PIN_MIN_LENGTH);
                write(pinData);
            }
        } catch (AsmException e) {
            throw new IllegalStateException("The operation failed on PIN DB", e);
        }
    }

    public void eraseDatabase() {
        try {
            database.eraseDatabase();
        } catch (AsmException e) {
            throw new IllegalStateException("The operation failed while erasing PIN DB", e);
        }
    }

    public PinData read() {
        // Returns null when nothing is enrolled; the getters fill defaults for fields missing from
        // the JSON.
        String pinDataString = database.getValue(enrollmentKey);
        return (pinDataString != null) ? new Gson().fromJson(pinDataString, PinData.class) : null;
    }

    public void write(PinData pinEnrollmentData) {
        Logger.d(logTag, "set PIN data: " + pinEnrollmentData);
        // A null argument is ignored rather than clearing the entry; the log line relies on
        // toString, which leaves out the PIN data.
        if (pinEnrollmentData != null) {
            database.addKeyValue(enrollmentKey, new Gson().toJson(pinEnrollmentData));
        }
    }

    /**
     * Unwraps a base64url AK config through the crypto layer and keeps only the last matcher data
     * read.
     */
    static class AKConfig {
        public byte[] matcherData = null;

        public void decode(String dataB64) {
            byte[] data = KsUafCryptoLayer.unwrapObjectStatic(Base64.decode(dataB64, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

            // The first four bytes, read as a little-endian int, pick the layout; a separate view
            // keeps the main buffer at offset 0.
            ByteBuffer versionBuffer = ByteBuffer.wrap(data, 0, 4).order(ByteOrder.LITTLE_ENDIAN);
            int verInt = versionBuffer.getInt();
            if (verInt == 1) {
                try {
                    // These reads start at offset 0, so they pass over the version int and the two
                    // ints after it, leaving the entry count at offset 12.
                    buffer.getInt();
                    buffer.getInt();
                    buffer.getInt();

                    short pinsToParse = buffer.getShort();
                    if (pinsToParse > 5) { // max pins supported in older version
                        throw new InvalidParameterException("Invalid AKConfig old format: pins count");
                    }
                    // Each entry is laid out as verDER (2 bytes), size (2), size bytes of matcher
                    // data, a 32-byte hash and a 2-byte signatureHandleSize, and matcherData is
                    // replaced per entry. For example, with a count of 3, if the first entry's
                    // verDER is 3, the loop stops after it, because a value below 5 ends the loop.
                    for (short i = 0; i < pinsToParse; ++i) {
                        short verDER = buffer.getShort();
                        short userVerificationDataSize = buffer.getShort();
                        matcherData = new byte[userVerificationDataSize];
                        buffer.get(matcherData);

                        byte[] hashUserVerificationData = new byte[32];
                        buffer.get(hashUserVerificationData);
                        short signatureHandleSize = buffer.getShort();
                        if (verDER < 5) {
                            break;
                        }
                    }
                } catch (BufferUnderflowException e) {
                    throw new InvalidParameterException("failed to parse old format AK configuration");
                }
            } else {
                parseTlv(buffer);
            }
        }

        /**
         * Reads little-endian 2-byte tag and length pairs until the buffer is empty and skips the
         * values of other tags. Tag 0x6224 must carry exactly 0x30 (48) bytes, so its header reads
         * 24 62 30 00; any other length is logged and stops parsing. A truncated record throws
         * BufferUnderflowException, which is not caught here and reaches convert.
         */
        private void parseTlv(ByteBuffer buffer) {
            try {
                while (buffer.hasRemaining()) {
                    short t = buffer.getShort();
                    short l = buffer.getShort();
                    if (t == (short) 0x6224) {
                        if (l != 0x30) {
                            throw new InvalidParameterException("Invalid matcherData length");
                        }
                        matcherData = new byte[l];
                        buffer.get(matcherData);
                    } else {
                        buffer.get(new byte[l]);
                    }
                }
            } catch (InvalidParameterException e) {
                Logger.e(logTag, "Failed to parse TLV AK configuration");
            }
        }
    }

    /**
     * Gson model of the stored entry: data holds the raw bytes as unpadded base64url, and
     * iterationCount is stored under the JSON name a. Null fields read back as length 4, SHA256
     * and 0 iterations.
     */
    public static class PinData {
        @Expose public String data;
        @Expose public Integer pinLength;
        @Expose @SerializedName("a") private Integer iterationCount;
        @Expose public NNLPINVerifier.Algorithm algorithm;

        public byte[] getData() {
            return data != null ? Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) : null;
        }

        public PinData setData(byte[] data) {
            this.data = (data != null) ? Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) : null;
            return this;
        }

        public int getPinLength() {
            return pinLength == null ? DEFAULT_PIN_MIN_LENGTH : pinLength;
        }

        public PinData setPinLength(int pinLength) {
            this.pinLength = pinLength;
            return this;
        }

        public NNLPINVerifier.Algorithm getAlgorithm() {
            return algorithm == null ? NNLPINVerifier.Algorithm.SHA256 : algorithm;
        }

        public PinData setAlgorithm(NNLPINVerifier.Algorithm algorithm) {
            this.algorithm = algorithm;
            return this;
        }

        public int getIterationCount() {
            return iterationCount == null ? 0 : iterationCount;
        }

        public PinData setIterationCount(int iterationCount) {
            this.iterationCount = iterationCount;
            return this;
        }

        @Override
        public String toString() {
            return "{length:" + pinLength + ", algorithm:" + algorithm + ", iteration count:" + iterationCount + "}";
        }
    }

    public static class PinLength {
        @Expose public int min;
        @Expose public int max;

        /**
         * Both bounds must be non-negative and max may not be below min; equal bounds such as 4
         * and 4 mean a fixed length.
         */
        public PinLength(int min, int max) {
            if (min < 0 || max < 0 || max < min) {
                throw new IllegalArgumentException("The PIN length range is invalid");
            }

            this.min = min;
            this.max = max;
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }
    }
}
