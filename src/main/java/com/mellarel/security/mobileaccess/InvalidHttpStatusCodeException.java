/*
 * Created by ExpectHttpStatusCode on a mismatch. The message names both codes, but only the
 * received one is kept.
 */
package com.mellarel.security.mobileaccess;

/**
 * A response came back with another status code than the one expected.
 */
class InvalidHttpStatusCodeException extends Exception {
    /**
     * The code actually received, for example 404 when 200 was expected.
     */
    private final int mStatusCode;

    InvalidHttpStatusCodeException(int expectedStatusCode, int statusCode) {
        super("Expected HTTP status code " + expectedStatusCode + " but received " + statusCode);
        mStatusCode = statusCode;
    }

    int getStatusCode() {
        return mStatusCode;
    }
}
