/*
 * Pairs an HTTP status code with the parsed body. DefaultNetworkService leaves the body null when
 * it is absent, blank or not JSON.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * The status code of an HTTP response and its body, when that body is a JSON object.
 */
public class JsonHttpResponse {
    private final int mStatusCode;
    @Nullable private final JSONObject mJson;

    /**
     * Package-private, so only SDK code creates responses.
     */
    JsonHttpResponse(int statusCode, @Nullable JSONObject json) {
        mStatusCode = statusCode;
        mJson = json;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    @Nullable
    public JSONObject getJson() {
        return mJson;
    }
}
