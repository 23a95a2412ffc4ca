/*
 * Writes verbose log lines for protocol traffic at the UAF, ASM and authenticator levels. Each
 * request is logged under a unique id of the form module.name.hex-counter. Each Log*Request method
 * returns that id, which the caller must pass to LogResponse so request and response tags match.
 * Byte payloads are logged as unpadded URL-safe Base64 on a single line.
 */
package com.dorrotro.android.client.utils;

import android.util.Base64;

import com.dorrotro.android.uaf.asmcore.TLVCommandEncoder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Protocol message logging
 */
public final class ConformanceTest {

    private static final String logTag = ConformanceTest.class.getSimpleName();

    /**
     * Keys are Short, so the int literals below need (short) casts to box as Short, and lookups
     * must pass a short.
     */
    private static final Map<Short, String> methodNames = new HashMap<>();

    static {
        methodNames.put(TLVCommandEncoder.TAG_UAFV1_GETINFO_CMD, "GetInfo");
        methodNames.put(TLVCommandEncoder.TAG_UAFV1_REGISTER_CMD, "Register");
        methodNames.put(TLVCommandEncoder.TAG_UAFV1_SIGN_CMD, "Sign");
        methodNames.put(TLVCommandEncoder.TAG_UAFV1_DEREGISTER_CMD, "Deregister");
        methodNames.put((short)0x3406, "Settings");
        methodNames.put((short)0x3407, "Manage");
        methodNames.put((short)0x3408, "AddAuthnr");
    }

    /**
     * Starts from the current time in milliseconds rather than zero, and increments atomically so
     * concurrent callers never get the same id.
     */
    private static final AtomicLong requestCounter = new AtomicLong(System.currentTimeMillis());

    public static String LogUafRequest(String method, String message) {
        String key = createRequestId(Module.Uaf, method);
        Logger

                .v(formatLogTag(key, MessageType.Req), message);
        return key;
    }

    public static String LogAsmRequest(String method, String message) {
        String key = createRequestId(Module.Asm, method);
        Logger

                .v(formatLogTag(key, MessageType.Req), message);
        return key;
    }

    public static String LogAuthnrRequest(short cmd, byte[] message) {
        String command = methodNames.get(cmd);
        // Unknown command codes fall back to four hex digits; for example, 0x3409 gives
        // Authnr.3409.<counter>.
        String key = createRequestId(Module.Authnr, command != null ? command : String.format("%04x", cmd));
        Logger
                .v(formatLogTag(key, MessageType.Req),
                        Base64.encodeToString(message, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        return key;
    }

    public static void LogResponse(String key, String message) {
        Logger
                .v(formatLogTag(key, MessageType.Resp), message);
    }

    public static void LogResponse(String key, byte[] message) {
        Logger
                .v(formatLogTag(key, MessageType.Resp),
                        Base64.encodeToString(message, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
    }

    private static String createRequestId(Module module, String name) {
        // Example: if the counter reaches 255 for Uaf and Register, the id is Uaf.Register.ff,
        // logged with the tag ConformanceTest.Uaf.Register.ff.Req.
        return String.format("%s.%s.%x", module, name, requestCounter.incrementAndGet());
    }

    private static String formatLogTag(String key, MessageType messageType) {
        return String.format("%s.%s.%s", logTag, key, messageType);
    }

    enum Module {
        Uaf,
        Asm,
        Authnr
    }

    enum MessageType {
        Req,
        Resp
    }

}
