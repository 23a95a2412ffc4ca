/*
 * Provides a factory for a plain GsonBuilder; the private constructor prevents instances.
 */
package com.dorrotro.android.client.utils;

import com.google.gson.GsonBuilder;

/**
 * Gson set up for the JSON messages whose free-form members are JsonObjects (such as the ASM
 * "args" and "responseData"). Gson's own JsonElement adapter carries those members as they are
 * and cannot be replaced, so the builder needs no adapter of its own.
 */
public final class JsonObjectAdapter {

    private JsonObjectAdapter() {
    }

    public static GsonBuilder GsonBuilder() {
        // A new builder is returned on each call, so settings one caller adds never reach another.
        return new GsonBuilder();
    }
}
