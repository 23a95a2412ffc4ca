/*
 * Hashes with a new SHA-256 MessageDigest on each call, so calls share no digest state; a platform
 * without SHA-256 turns into an unchecked IllegalStateException.
 */
package com.dorrotro.android.client.asm.core;

import com.dorrotro.android.client.asm.sdk.IAKDigestMethod;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256, the hash of the UAF algorithms the keystore kernels sign with.
 */
public class AKDigestMethod implements IAKDigestMethod {

    @Override
    public byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
