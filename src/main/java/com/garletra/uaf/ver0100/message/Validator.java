/*
 * Provides the format checks shared by the request and match-criteria classes: base64url content
 * with bounds on the decoded length, server challenges built on that check, and AAID syntax. Each
 * failure is logged and reported as false rather than thrown.
 */
package com.garletra.uaf.ver0100.message;

import android.util.Base64;

import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;

public class Validator {
    private static final String logTag = "Validator";

    public static boolean isValidServerChallenge(String payload) {
        if (payload == null || payload.equals("")) {
            Logger.e(logTag, "Server Challenge is missing.");
            return false;
        }

        if (!isValidBase64Format(payload, 8, 64)) {
            Logger.e(logTag, "Server Challenge format is incorrect.");
            return false;
        }

        return true;
    }

    public static boolean isValidBase64Format(String base64EncodedStr, int minSize, int maxSize) {
        // The input must be non-null. Only letters, digits, '-' and '_' pass, so padding '=' and
        // the standard '+' and '/' are rejected before decoding.
        for (char c : base64EncodedStr.toCharArray()) {
            if (!Character.isLetterOrDigit(c) && c != '-' && c != '_') {
                Logger.e(logTag, "The data is not a valid UAF-base64url-encoded string");
                return false;
            }
        }

        byte[] decodedData;
        try {
            decodedData = Base64.decode(base64EncodedStr.getBytes(Charsets.utf8Charset), Base64.URL_SAFE);
        } catch (IllegalArgumentException e) {
            Logger.e(logTag, "The data is not a valid base64-encoded string.");
            return false;
        }

        // The bounds apply to decoded bytes and are inclusive, e.g. an 11-character challenge
        // decodes to 8 bytes and passes the 8 to 64 range.
        if (decodedData.length < minSize || decodedData.length > maxSize) {
            Logger.e(logTag, "The data length is not in the range [" + minSize + "..." + maxSize + "].");
            return false;
        }

        return true;
    }

    public static boolean isValidAAID(String aaid) {
        // Requires four hex digits, then '#', then four hex digits, e.g. "ABCD#0001".
        return aaid != null && aaid.matches("^[0-9A-Fa-f]{4}#[0-9A-Fa-f]{4}$");
    }
}
