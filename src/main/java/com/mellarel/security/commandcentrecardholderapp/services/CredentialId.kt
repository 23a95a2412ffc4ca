/*
 * Wraps a credential ID of exactly 16 bytes and gives its Base64 form. Equality and hashing use
 * the array contents, so two instances with the same bytes match in sets and maps.
 */
package com.mellarel.security.commandcentrecardholderapp.services

import com.mellarel.security.commandcentrecardholderapp.Util

data class CredentialId(val bytes: ByteArray) {
    init {
        // Any other length throws IllegalArgumentException, e.g. 15 or 32 bytes.
        require(bytes.size == 16) {
            "CredentialId's must be 16 bytes (actual = ${bytes.size} bytes)"
        }
    }

    /**
     * Encoded again on every access.
     */
    val base64String: String
        get() = Util.encodeBase64(bytes)

    // Arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is CredentialId && bytes.contentEquals(other.bytes)
    }

    override fun hashCode(): Int = bytes.contentHashCode()
}
