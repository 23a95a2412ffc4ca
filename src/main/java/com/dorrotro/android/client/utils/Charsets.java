/*
 * Holds a shared UTF-8 Charset constant; the private constructor keeps the class from being
 * instantiated.
 */
package com.dorrotro.android.client.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Character sets used to turn protocol strings into bytes and back.
 */
public final class Charsets {

    public static final Charset utf8Charset = StandardCharsets.UTF_8;

    private Charsets() {
    }
}
