/*
 * Tests whether another Salto key identifier refers to the same key as the one captured at
 * construction.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import com.mellarel.security.mobileaccess.SaltoKeyIdentifier

internal class SaltoKeyMatcher(private val a: SaltoKeyIdentifier) : (SaltoKeyIdentifier) -> Boolean {

    override fun invoke(b: SaltoKeyIdentifier): Boolean {
        // Both saltoServerId and credentialId must be equal. The same credential id on a different
        // server does not match.
        return a.saltoServerId == b.saltoServerId && a.credentialId == b.credentialId
    }
}
