/*
 * Wraps any JSON value so that chained get calls walk nested objects. A missing member or a
 * non-object yields a wrapper of null, so a single type check at the end of the chain is enough.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads nested JSON without checks at each step: a missing member gives a wrapper of nothing,
 * whose values are all null.
 */
class JSONWrapper {
    @Nullable private final Object mValue;

    JSONWrapper(@Nullable Object value) {
        mValue = value;
    }

    @NonNull
    JSONWrapper get(@NonNull String name) {
        if (mValue instanceof JSONObject) {
            // opt returns null for a missing name, so the chain goes on with an empty wrapper; for
            // example get("a").get("b").asString() is null when "a" is absent.
            return new JSONWrapper(((JSONObject) mValue).opt(name));
        }
        return new JSONWrapper(null);
    }

    @Nullable
    String asString() {
        // JSONObject.NULL and numbers are not Strings, so both give null here.
        return mValue instanceof String ? (String) mValue : null;
    }

    @Nullable
    JSONArray asJsonArray() {
        return mValue instanceof JSONArray ? (JSONArray) mValue : null;
    }
}
