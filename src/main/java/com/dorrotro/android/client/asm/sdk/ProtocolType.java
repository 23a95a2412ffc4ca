/*
 * Names the protocols that matchers and AK selectors are constructed for.
 */
package com.dorrotro.android.client.asm.sdk;

/**
 * Protocol an authenticator is loaded for.
 */
public enum ProtocolType {
    OSTP,
    UAF
}
