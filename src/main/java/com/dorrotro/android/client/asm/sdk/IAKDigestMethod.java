/*
 * Defines the single hash operation of an authenticator kernel: bytes in, digest bytes out.
 */
package com.dorrotro.android.client.asm.sdk;

/**
 * The hash function of an authenticator kernel, used by the ASM for the values it hashes on the
 * authenticator's behalf (final challenge hash, KHAccessToken).
 */
public interface IAKDigestMethod {

    byte[] digest(byte[] data);
}
