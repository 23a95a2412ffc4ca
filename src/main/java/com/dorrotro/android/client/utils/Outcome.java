/*
 * Gives every result in the stack one value that carries both its UAF client error code and its
 * UAF ASM status code. Code leaving the stack reads the code it needs with the two getters, and
 * code coming back is turned into a value by fromCalErrorCode or fromAsmStatusCode. Several values
 * share a code, so decoding a code does not always give back the value that produced it:
 * CHANGE_AUTHENTICATOR gives client code 3, which decodes to CANCELED.
 */
package com.dorrotro.android.client.utils;

/**
 * Result of an operation anywhere in the stack (App SDK, client, ASM, authenticator). Each outcome
 * carries its code in the two FIDO UAF interfaces it crosses:
 * <ul>
 * <li>the UAF client error code (FIDO UAF Application API and Transport Binding, ErrorCode
 * interface), returned to callers in the "errorCode" extra and used as the crypto layer status;
 * </li>
 * <li>the UAF ASM status code (FIDO UAF ASM API, "UAF Status Codes"), carried in
 * ASMResponse.statusCode.</li>
 * </ul>
 */
public enum Outcome {
    SUCCESS(ClientError.NO_ERROR, AsmStatus.OK),
    /**
     * UNKNOWN (0xff) and ASM ERROR (0x01) both fall to the default branch of the decoders, so
     * every value built from this pair decodes back to FAILURE. This includes CMD_NOT_SUPPORTED,
     * NOT_INSTALLED and NOT_SUPPORTED.
     */
    FAILURE(ClientError.UNKNOWN, AsmStatus.ERROR),
    ACCESS_DENIED(ClientError.AUTHENTICATOR_ACCESS_DENIED, AsmStatus.ACCESS_DENIED),
    /** The calling app or facet is not trusted for the AppID. */
    APP_NOT_FOUND(ClientError.UNTRUSTED_FACET_ID, AsmStatus.ERROR),
    /**
     * Its client code UNKNOWN decodes to FAILURE, but its ASM code 0x0b decodes back to
     * AUTHENTICATOR_DISCONNECTED, so only the ASM path keeps this value.
     */
    AUTHENTICATOR_DISCONNECTED(ClientError.UNKNOWN, AsmStatus.AUTHENTICATOR_DISCONNECTED),
    CANCELED(ClientError.USER_CANCELLED, AsmStatus.USER_CANCELLED),
    /** The user chose to use another authenticator, which ends this operation as cancelled. */
    CHANGE_AUTHENTICATOR(ClientError.USER_CANCELLED, AsmStatus.USER_CANCELLED),
    CMD_NOT_SUPPORTED(ClientError.UNKNOWN, AsmStatus.ERROR),
    /** The user chose the fallback method, which ends this operation as cancelled. */
    FALLBACK(ClientError.USER_CANCELLED, AsmStatus.USER_CANCELLED),
    /**
     * fromAsmStatusCode returns this value for CANNOT_RENDER_TRANSACTION_CONTENT (0x04), yet it
     * carries ASM ERROR itself, so encoding it and decoding the result gives FAILURE.
     */
    INVALID_MESSAGE(ClientError.PROTOCOL_ERROR, AsmStatus.ERROR),
    KEY_DISAPPEARED_PERMANENTLY(ClientError.KEY_DISAPPEARED_PERMANENTLY, AsmStatus.KEY_DISAPPEARED_PERMANENTLY),
    /** The user could not be verified. */
    MISMATCH(ClientError.AUTHENTICATOR_ACCESS_DENIED, AsmStatus.ACCESS_DENIED),
    NOT_COMPATIBLE(ClientError.UNSUPPORTED_VERSION, AsmStatus.ERROR),
    NOT_INSTALLED(ClientError.UNKNOWN, AsmStatus.ERROR),
    NOT_SUPPORTED(ClientError.UNKNOWN, AsmStatus.ERROR),
    NO_MATCH(ClientError.NO_SUITABLE_AUTHENTICATOR, AsmStatus.ERROR),
    /**
     * Shares PROTOCOL_ERROR with INVALID_MESSAGE and PROTOCOL_ERROR, and fromCalErrorCode returns
     * only PROTOCOL_ERROR for that code.
     */
    PARAMS_INVALID(ClientError.PROTOCOL_ERROR, AsmStatus.ERROR),
    PROTOCOL_ERROR(ClientError.PROTOCOL_ERROR, AsmStatus.ERROR),
    /** Too many failed verification attempts: the user is locked out. */
    TOOMANYATTEMPTS(ClientError.USER_LOCKOUT, AsmStatus.USER_LOCKOUT),
    /** The user asked to change the transaction, which ends this operation as cancelled. */
    UPDATE(ClientError.USER_CANCELLED, AsmStatus.USER_CANCELLED),
    /**
     * TOOMANYATTEMPTS carries the same pair, and both decoders return USER_LOCKOUT for 0x10.
     */
    USER_LOCKOUT(ClientError.USER_LOCKOUT, AsmStatus.USER_LOCKOUT),
    USER_NOT_ENROLLED(ClientError.USER_NOT_ENROLLED, AsmStatus.USER_NOT_ENROLLED);

    /**
     * UAF client error codes (FIDO UAF Application API, ErrorCode).
     */
    private static final class ClientError {
        /**
         * These must stay compile-time constants, because fromCalErrorCode uses them as case
         * labels.
         */
        static final int NO_ERROR = 0x00;
        static final int USER_CANCELLED = 0x03;
        static final int UNSUPPORTED_VERSION = 0x04;
        static final int NO_SUITABLE_AUTHENTICATOR = 0x05;
        static final int PROTOCOL_ERROR = 0x06;
        static final int UNTRUSTED_FACET_ID = 0x07;
        static final int KEY_DISAPPEARED_PERMANENTLY = 0x09;
        static final int AUTHENTICATOR_ACCESS_DENIED = 0x0c;
        /**
         * No value carries this code; it exists only so that fromCalErrorCode can map it to
         * PROTOCOL_ERROR.
         */
        static final int INVALID_TRANSACTION_CONTENT = 0x0d;
        /**
         * This code is decoded only: fromCalErrorCode treats it as CANCELED.
         */
        static final int USER_NOT_RESPONSIVE = 0x0e;
        static final int USER_LOCKOUT = 0x10;
        static final int USER_NOT_ENROLLED = 0x11;
        static final int UNKNOWN = 0xff;
    }

    /**
     * UAF ASM status codes (FIDO UAF ASM API, UAF_ASM_STATUS_*).
     */
    private static final class AsmStatus {
        /**
         * These are declared short so that they are valid case labels in the short switch of
         * fromAsmStatusCode.
         */
        static final short OK = 0x00;
        static final short ERROR = 0x01;
        static final short ACCESS_DENIED = 0x02;
        static final short USER_CANCELLED = 0x03;
        /**
         * This code is decoded only, to INVALID_MESSAGE, and no value carries it.
         */
        static final short CANNOT_RENDER_TRANSACTION_CONTENT = 0x04;
        static final short KEY_DISAPPEARED_PERMANENTLY = 0x09;
        static final short AUTHENTICATOR_DISCONNECTED = 0x0b;
        /**
         * This code is decoded only, to CANCELED, and no value carries it.
         */
        static final short USER_NOT_RESPONSIVE = 0x0e;
        static final short USER_LOCKOUT = 0x10;
        static final short USER_NOT_ENROLLED = 0x11;
    }

    private final int mCalErrorCode;
    private final short mUafAsmStatusCode;

    /**
     * Each constant fixes its pair here once, and the final fields keep it for the life of the
     * process.
     */
    Outcome(int calErrorCode, short uafAsmStatusCode) {
        mCalErrorCode = calErrorCode;
        mUafAsmStatusCode = uafAsmStatusCode;
    }

    /**
     * The UAF client error code, for example 0 for SUCCESS and 3 (USER_CANCELLED) for CANCELED.
     */
    public int getCalErrorCode() {
        return mCalErrorCode;
    }

    /**
     * The UAF ASM status code, for example 0x00 for SUCCESS and 0x02 for ACCESS_DENIED.
     */
    public short getUafAsmStatusCode() {
        return mUafAsmStatusCode;
    }

    /**
     * The outcome a UAF client error code stands for. Where several outcomes share a code, the
     * general one is returned (USER_CANCELLED gives CANCELED). Codes with no outcome of their own
     * give FAILURE.
     */
    public static Outcome fromCalErrorCode(int calErrorCode) {
        // Example: 0x0e is not carried by any value but gives CANCELED; FAILURE.getCalErrorCode()
        // is 0xff, which falls to default and gives FAILURE again.
        switch (calErrorCode) {
            case ClientError.NO_ERROR:
                return SUCCESS;
            case ClientError.USER_CANCELLED:
            case ClientError.USER_NOT_RESPONSIVE:
                return CANCELED;
            case ClientError.UNSUPPORTED_VERSION:
                return NOT_COMPATIBLE;
            case ClientError.NO_SUITABLE_AUTHENTICATOR:
                return NO_MATCH;
            case ClientError.PROTOCOL_ERROR:
            case ClientError.INVALID_TRANSACTION_CONTENT:
                return PROTOCOL_ERROR;
            case ClientError.UNTRUSTED_FACET_ID:
                return APP_NOT_FOUND;
            case ClientError.KEY_DISAPPEARED_PERMANENTLY:
                return KEY_DISAPPEARED_PERMANENTLY;
            case ClientError.AUTHENTICATOR_ACCESS_DENIED:
                return ACCESS_DENIED;
            case ClientError.USER_LOCKOUT:
                return USER_LOCKOUT;
            case ClientError.USER_NOT_ENROLLED:
                return USER_NOT_ENROLLED;
            // Covers UNKNOWN and any value with no case, such as 0x01, 0x08 or a negative int.
            default:
                return FAILURE;
        }
    }

    /**
     * The outcome a UAF ASM status code stands for. Where several outcomes share a code, the
     * general one is returned (0x03 gives CANCELED). Codes with no outcome of their own give
     * FAILURE.
     */
    public static Outcome fromAsmStatusCode(short asmStatusCode) {
        // ASM ERROR (0x01) has no case, so it reaches default. Most failures therefore come back
        // as FAILURE, whichever specific value was encoded.
        switch (asmStatusCode) {
            case AsmStatus.OK:
                return SUCCESS;
            case AsmStatus.ACCESS_DENIED:
                return ACCESS_DENIED;
            case AsmStatus.USER_CANCELLED:
            case AsmStatus.USER_NOT_RESPONSIVE:
                return CANCELED;
            // Client codes have no counterpart for this case; only the ASM path produces
            // INVALID_MESSAGE.
            case AsmStatus.CANNOT_RENDER_TRANSACTION_CONTENT:
                return INVALID_MESSAGE;
            case AsmStatus.KEY_DISAPPEARED_PERMANENTLY:
                return KEY_DISAPPEARED_PERMANENTLY;
            case AsmStatus.AUTHENTICATOR_DISCONNECTED:
                return AUTHENTICATOR_DISCONNECTED;
            case AsmStatus.USER_LOCKOUT:
                return USER_LOCKOUT;
            case AsmStatus.USER_NOT_ENROLLED:
                return USER_NOT_ENROLLED;
            default:
                return FAILURE;
        }
    }
}
