/*
 * Builds and reads the little-endian tag-length-value byte format exchanged with authenticator
 * kernels. tlv() wraps concatenated parts in a 4-byte header, and parse() splits a byte array back
 * into Tlv entries one level deep. Nested values are read by calling parse() again on an entry's
 * value, and find, findAll and findEncoded pick entries out. prepareGetInfoResponse builds a
 * complete GetInfo response with these helpers. toOutcome and fromOutcome translate between
 * command status codes and ASM Outcome values. All methods are static and keep no state.
 */
package com.dorrotro.android.uaf.asmcore;

import com.dorrotro.android.client.asm.api.uaf.json.DisplayPNGCharacteristicsDescriptor;
import com.dorrotro.android.client.asm.authenticator.KsUafAuthenticatorKernel;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Outcome;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * UAFV1TLV encoding of the FIDO UAF authenticator commands: each entry is a 2-byte tag and a
 * 2-byte length, both little-endian, followed by the value. Tags are those of the FIDO UAF
 * Authenticator Commands and Registry specifications; the 0x62xx tags are this ASM's own.
 */
public class TLVCommandEncoder {

    // Commands and responses
    public static final short TAG_UAFV1_GETINFO_CMD = 0x3401;
    /**
     * Each response tag is its command tag plus 0x0200, for example 0x3401 to 0x3601 for GetInfo.
     */
    public static final short TAG_UAFV1_GETINFO_CMD_RESPONSE = 0x3601;
    public static final short TAG_UAFV1_REGISTER_CMD = 0x3402;
    public static final short TAG_UAFV1_REGISTER_CMD_RESPONSE = 0x3602;
    public static final short TAG_UAFV1_SIGN_CMD = 0x3403;
    public static final short TAG_UAFV1_SIGN_CMD_RESPONSE = 0x3603;
    public static final short TAG_UAFV1_DEREGISTER_CMD = 0x3404;
    public static final short TAG_UAFV1_DEREGISTER_CMD_RESPONSE = 0x3604;

    // Command and response elements
    public static final short TAG_KEYHANDLE = 0x2801;
    public static final short TAG_USERVERIFY_TOKEN = 0x2802;
    public static final short TAG_APPID = 0x2803;
    public static final short TAG_KEYHANDLE_ACCESS_TOKEN = 0x2804;
    public static final short TAG_USERNAME = 0x2806;
    public static final short TAG_ATTESTATION_TYPE = 0x2807;
    public static final short TAG_STATUS_CODE = 0x2808;
    public static final short TAG_AUTHENTICATOR_METADATA = 0x2809;
    public static final short TAG_ASSERTION_SCHEME = 0x280A;
    public static final short TAG_TC_DISPLAY_PNG_CHARACTERISTICS = 0x280B;
    public static final short TAG_TC_DISPLAY_CONTENT_TYPE = 0x280C;
    public static final short TAG_AUTHENTICATOR_INDEX = 0x280D;
    public static final short TAG_API_VERSION = 0x280E;
    public static final short TAG_AUTHENTICATOR_ASSERTION = 0x280F;
    public static final short TAG_TRANSACTION_CONTENT = 0x2810;
    public static final short TAG_AUTHENTICATOR_INFO = 0x3811;
    public static final short TAG_SUPPORTED_EXTENSION_ID = 0x2812;
    public static final short TAG_USERNAME_AND_KEYHANDLE = 0x3802;

    // Assertion elements (UAFV1TLV assertion scheme)
    public static final short TAG_UAFV1_REG_ASSERTION = 0x3E01;
    public static final short TAG_UAFV1_AUTH_ASSERTION = 0x3E02;
    public static final short TAG_UAFV1_KRD = 0x3E03;
    public static final short TAG_UAFV1_SIGNED_DATA = 0x3E04;
    public static final short TAG_SIGNATURE = 0x2E06;
    public static final short TAG_ATTESTATION_BASIC_SURROGATE = 0x3E08;
    public static final short TAG_KEYID = 0x2E09;
    public static final short TAG_FINAL_CHALLENGE_HASH = 0x2E0A;
    public static final short TAG_AAID = 0x2E0B;
    public static final short TAG_PUB_KEY = 0x2E0C;
    public static final short TAG_COUNTERS = 0x2E0D;
    public static final short TAG_ASSERTION_INFO = 0x2E0E;
    public static final short TAG_AUTHENTICATOR_NONCE = 0x2E0F;
    public static final short TAG_TRANSACTION_CONTENT_HASH = 0x2E10;
    public static final short TAG_EXTENSION = 0x3E11;
    public static final short TAG_EXTENSION_NON_CRITICAL = 0x3E12;
    public static final short TAG_EXTENSION_ID = 0x2E13;
    public static final short TAG_EXTENSION_DATA = 0x2E14;

    // This ASM's own elements between the ASM and its kernels
    public static final short TAG_AK_CONFIG = 0x6230;
    public static final short TAG_TRANSACTION_CONFIRMATION_TOKEN = 0x6231;

    // Authenticator command status codes
    public static final short UAF_CMD_STATUS_OK = 0x00;
    /**
     * Code 0x04 has no constant here, so toOutcome maps it to FAILURE, like ERR_UNKNOWN and any
     * other unlisted code.
     */
    public static final short UAF_CMD_STATUS_ERR_UNKNOWN = 0x01;
    public static final short UAF_CMD_STATUS_ACCESS_DENIED = 0x02;
    public static final short UAF_CMD_STATUS_USER_NOT_ENROLLED = 0x03;
    public static final short UAF_CMD_STATUS_USER_CANCELLED = 0x05;
    public static final short UAF_CMD_STATUS_CMD_NOT_SUPPORTED = 0x06;
    public static final short UAF_CMD_STATUS_ATTESTATION_NOT_SUPPORTED = 0x07;
    public static final short UAF_CMD_STATUS_PARAMS_INVALID = 0x08;
    public static final short UAF_CMD_STATUS_KEY_DISAPPEARED_PERMANENTLY = 0x09;
    public static final short UAF_CMD_STATUS_USER_LOCKOUT = 0x10;

    // AuthenticatorType flags of the authenticator metadata
    public static final int UAF_TYPE_2NDF_AUTHNR = 0x0001;
    /**
     * These are bits that can be combined, for example 0x0001 | 0x0020 = 0x0021.
     */
    public static final int UAF_TYPE_ROAMING_AUTHNR = 0x0002;
    public static final int UAF_TYPE_SETTINGS = 0x0010;
    public static final int UAF_TYPE_EXPECT_APPID = 0x0020;

    /**
     * Sent as the single value byte of the API version entry in the GetInfo response.
     */
    private static final byte API_VERSION = 0x01;

    /**
     * One decoded entry.
     */
    public static class Tlv {
        public final short tag;
        /**
         * Only the value bytes, without the 4-byte header; a nested entry is read by passing this
         * to parse().
         */
        public final byte[] value;

        Tlv(short tag, byte[] value) {
            this.tag = tag;
            this.value = value;
        }
    }

    /**
     * The ASM outcome of an authenticator command status code.
     */
    public static Outcome toOutcome(short statusCode) {
        switch (statusCode) {
            case UAF_CMD_STATUS_OK:
                return Outcome.SUCCESS;
            case UAF_CMD_STATUS_ACCESS_DENIED:
                return Outcome.ACCESS_DENIED;
            case UAF_CMD_STATUS_USER_NOT_ENROLLED:
                return Outcome.USER_NOT_ENROLLED;
            case UAF_CMD_STATUS_USER_CANCELLED:
                return Outcome.CANCELED;
            case UAF_CMD_STATUS_CMD_NOT_SUPPORTED:
                return Outcome.CMD_NOT_SUPPORTED;
            case UAF_CMD_STATUS_ATTESTATION_NOT_SUPPORTED:
                return Outcome.NOT_SUPPORTED;
            case UAF_CMD_STATUS_PARAMS_INVALID:
                return Outcome.PARAMS_INVALID;
            case UAF_CMD_STATUS_KEY_DISAPPEARED_PERMANENTLY:
                return Outcome.KEY_DISAPPEARED_PERMANENTLY;
            case UAF_CMD_STATUS_USER_LOCKOUT:
                return Outcome.USER_LOCKOUT;
            default:
                return Outcome.FAILURE;
        }
    }

    /**
     * The authenticator command status code reporting an outcome. A user who leaves the
     * verification for another method counts as cancelled.
     */
    public static short fromOutcome(Outcome outcome) {
        // Several outcomes share a code, so the mapping does not round-trip. MISMATCH goes out as
        // 0x02, which toOutcome turns into ACCESS_DENIED. FALLBACK comes back as CANCELED and
        // TOOMANYATTEMPTS as USER_LOCKOUT. An unlisted outcome goes out as 0x01 and returns as
        // FAILURE.
        switch (outcome) {
            case SUCCESS:
                return UAF_CMD_STATUS_OK;
            case ACCESS_DENIED:
            case MISMATCH:
                return UAF_CMD_STATUS_ACCESS_DENIED;
            case USER_NOT_ENROLLED:
                return UAF_CMD_STATUS_USER_NOT_ENROLLED;
            case CANCELED:
            case FALLBACK:
                return UAF_CMD_STATUS_USER_CANCELLED;
            case CMD_NOT_SUPPORTED:
                return UAF_CMD_STATUS_CMD_NOT_SUPPORTED;
            case NOT_SUPPORTED:
                return UAF_CMD_STATUS_ATTESTATION_NOT_SUPPORTED;
            case PARAMS_INVALID:
                return UAF_CMD_STATUS_PARAMS_INVALID;
            case KEY_DISAPPEARED_PERMANENTLY:
                return UAF_CMD_STATUS_KEY_DISAPPEARED_PERMANENTLY;
            case USER_LOCKOUT:
            case TOOMANYATTEMPTS:
                return UAF_CMD_STATUS_USER_LOCKOUT;
            default:
                return UAF_CMD_STATUS_ERR_UNKNOWN;
        }
    }

    public static boolean isGetInfo(byte[] command) {
        // The length check comes first, so a null command or one shorter than a header gives false
        // instead of an exception. Only the tag is checked, not the length field.
        return command != null && command.length >= 4 && readShort(command, 0) == TAG_UAFV1_GETINFO_CMD;
    }

    /**
     * GetInfo response for the single authenticator (index 0) of a keystore kernel.
     */
    public static byte[] prepareGetInfoResponse(KsUafAuthenticatorKernel.AkUafInfo info) {
        ByteArrayOutputStream authenticatorInfo = new ByteArrayOutputStream();
        // The single authenticator is always reported as index 0, in one value byte.
        write(authenticatorInfo, tlv(TAG_AUTHENTICATOR_INDEX, new byte[]{0}));
        write(authenticatorInfo, tlv(TAG_AAID, info.aaid.getBytes(Charsets.utf8Charset)));
        // Metadata is 15 bytes: type (2), max key handles (1), user verification (4, narrowed by
        // the int cast), key protection (2), matcher protection (2), TC display (2) and algorithm
        // (2). The byte layout is fixed by this order of puts.
        write(authenticatorInfo, tlv(TAG_AUTHENTICATOR_METADATA, ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN)
                .putShort(info.authenticatorType)
                .put(info.maxKeyHandleNum)
                .putInt((int) info.userVerification)
                .putShort(info.keyProtection)
                .putShort(info.matcherProtection)
                .putShort(info.tcDisplay)
                .putShort(info.authenticationAlgorithm)
                .array()));
        // Content type and PNG descriptors are sent only when tcDisplay is non-zero. In that case
        // tcDisplayContentType must be non-null, or getBytes fails.
        if (info.tcDisplay != 0) {
            write(authenticatorInfo, tlv(TAG_TC_DISPLAY_CONTENT_TYPE, info.tcDisplayContentType.getBytes(Charsets.utf8Charset)));
            if (info.tcDisplayPNGCharacteristics != null) {
                // One PNG characteristics entry per descriptor, in list order; a null list adds
                // none.
                for (DisplayPNGCharacteristicsDescriptor png : info.tcDisplayPNGCharacteristics) {
                    write(authenticatorInfo, tlv(TAG_TC_DISPLAY_PNG_CHARACTERISTICS, encodePNGCharacteristics(png)));
                }
            }
        }
        // assertionScheme must be non-null; attestationType is written as 2 bytes.
        write(authenticatorInfo, tlv(TAG_ASSERTION_SCHEME, info.assertionScheme.getBytes(Charsets.utf8Charset)));
        write(authenticatorInfo, tlv(TAG_ATTESTATION_TYPE, shortValue(info.attestationType)));

        // The outer entry nests three entries: the status, always OK here; the API version; and
        // the authenticator info wrapping everything built above.
        return tlv(TAG_UAFV1_GETINFO_CMD_RESPONSE,
                tlv(TAG_STATUS_CODE, shortValue(UAF_CMD_STATUS_OK)),
                tlv(TAG_API_VERSION, new byte[]{API_VERSION}),
                tlv(TAG_AUTHENTICATOR_INFO, authenticatorInfo.toByteArray()));
    }

    /**
     * Width and height (4 bytes each), bit depth, colour type, compression, filter and interlace
     * (1 byte each), then 3 bytes (r, g, b) per palette entry.
     */
    private static byte[] encodePNGCharacteristics(DisplayPNGCharacteristicsDescriptor png) {
        // A null palette list is encoded as no palette entries, so the value is 13 bytes; 2
        // entries give 13 + 6 = 19 bytes.
        int entries = (png.plte != null) ? png.plte.size() : 0;
        ByteBuffer buffer = ByteBuffer.allocate(13 + 3 * entries).order(ByteOrder.LITTLE_ENDIAN)
                .putInt((int) png.width)
                .putInt((int) png.height)
                .put((byte) png.bitDepth)
                .put((byte) png.colorType)
                .put((byte) png.compression)
                .put((byte) png.filter)
                .put((byte) png.interlace);
        for (int i = 0; i < entries; i++) {
            DisplayPNGCharacteristicsDescriptor.RgbPaletteEntry entry = png.plte.get(i);
            // Each colour component is cast to a byte, keeping its low 8 bits.
            buffer.put((byte) entry.r).put((byte) entry.g).put((byte) entry.b);
        }
        return buffer.array();
    }

    public static DisplayPNGCharacteristicsDescriptor decodePNGCharacteristics(byte[] value) {
        // Needs at least 13 bytes, or ByteBuffer throws BufferUnderflowException.
        ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        DisplayPNGCharacteristicsDescriptor png = new DisplayPNGCharacteristicsDescriptor();
        // The masks read the fields as unsigned. A width of FF FF FF FF gives 4294967295, and a
        // bit depth byte 0xFF gives 255 rather than -1.
        png.width = buffer.getInt() & 0xFFFFFFFFL;
        png.height = buffer.getInt() & 0xFFFFFFFFL;
        png.bitDepth = (short) (buffer.get() & 0xFF);
        png.colorType = (short) (buffer.get() & 0xFF);
        png.compression = (short) (buffer.get() & 0xFF);
        png.filter = (short) (buffer.get() & 0xFF);
        png.interlace = (short) (buffer.get() & 0xFF);
        // plte stays null for exactly 13 bytes, so an empty palette list encoded above comes back
        // as null. Any extra bytes create a list, and a trailing 1 or 2 bytes short of a full
        // entry are ignored.
        if (buffer.hasRemaining()) {
            png.plte = new ArrayList<>();
            while (buffer.remaining() >= 3) {
                DisplayPNGCharacteristicsDescriptor.RgbPaletteEntry entry = new DisplayPNGCharacteristicsDescriptor.RgbPaletteEntry();
                entry.r = buffer.get() & 0xFF;
                entry.g = buffer.get() & 0xFF;
                entry.b = buffer.get() & 0xFF;
                png.plte.add(entry);
            }
        }
        return png;
    }

    /**
     * Encodes one entry whose value is the concatenation of the given parts.
     */
    public static byte[] tlv(short tag, byte[]... parts) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            write(value, part);
        }
        byte[] valueBytes = value.toByteArray();
        // For example, tlv(TAG_STATUS_CODE, shortValue(0)) gives 08 28 02 00 00 00: tag 0x2808,
        // length 2, value 00 00, each number low byte first.
        return ByteBuffer.allocate(4 + valueBytes.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort(tag)
                .putShort((short) valueBytes.length)
                .put(valueBytes)
                .array();
    }

    /**
     * Decodes the entries laid one after the other in data.
     */
    public static List<Tlv> parse(byte[] data) {
        List<Tlv> entries = new ArrayList<>();
        int offset = 0;
        // The loop stops when fewer than 4 bytes remain, so 1 to 3 trailing bytes are dropped
        // without error.
        while (offset + 4 <= data.length) {
            short tag = readShort(data, offset);
            // Masked so a length above 0x7FFF is read as 32768 to 65535, not as a negative number.
            int length = readShort(data, offset + 2) & 0xFFFF;
            // An entry claiming more bytes than remain throws rather than returning a partial
            // value.
            if (offset + 4 + length > data.length) {
                throw new IllegalArgumentException("TLV entry 0x" + Integer.toHexString(tag & 0xFFFF) + " exceeds the data");
            }
            byte[] value = new byte[length];
            System.arraycopy(data, offset + 4, value, 0, length);
            entries.add(new Tlv(tag, value));
            // Entries are read only at this level; a value holding nested entries is copied as raw
            // bytes.
            offset += 4 + length;
        }
        return entries;
    }

    /**
     * The value of the first entry with the tag, or null.
     */
    public static byte[] find(List<Tlv> entries, short tag) {
        for (Tlv entry : entries) {
            if (entry.tag == tag) {
                return entry.value;
            }
        }
        return null;
    }

    public static List<byte[]> findAll(List<Tlv> entries, short tag) {
        // All matches in their original order; an empty list, not null, when none match.
        List<byte[]> values = new ArrayList<>();
        for (Tlv entry : entries) {
            if (entry.tag == tag) {
                values.add(entry.value);
            }
        }
        return values;
    }

    /**
     * The whole encoded first entry with the tag (tag, length and value), or null.
     */
    public static byte[] findEncoded(List<Tlv> entries, short tag) {
        byte[] value = find(entries, tag);
        // Rebuilding with tlv() gives the same bytes the entry had in the parsed data, since the
        // header is derived only from the tag and the value length.
        return (value != null) ? tlv(tag, value) : null;
    }

    public static byte[] shortValue(int value) {
        // Keeps the low 16 bits, low byte first: 0x1234 gives 34 12.
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) value).array();
    }

    public static byte[] intValue(int value) {
        // Four bytes, low byte first: 1 gives 01 00 00 00.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    public static short readShort(byte[] data, int offset) {
        // The result is signed; mask it with 0xFFFF for an unsigned value, as parse() does.
        // ByteBuffer.wrap throws IndexOutOfBoundsException when fewer than 2 bytes follow the
        // offset.
        return ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    public static int readInt(byte[] data, int offset) {
        // Signed result; needs 4 bytes from the offset.
        return ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static void write(ByteArrayOutputStream output, byte[] data) {
        // ByteArrayOutputStream.write with offset and length declares no IOException, so callers
        // need no try block.
        output.write(data, 0, data.length);
    }
}
