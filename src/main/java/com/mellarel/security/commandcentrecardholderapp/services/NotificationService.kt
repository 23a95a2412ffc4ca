package com.mellarel.security.commandcentrecardholderapp.services

import com.mellarel.security.commandcentrecardholderapp.Util
import com.mellarel.security.mobileaccess.MobileCredential

/**
 * Decodes the base64 credential id into raw bytes. base64String below does the reverse.
 */
val MobileCredential.credentialId: CredentialId
    get() = CredentialId(Util.decodeBase64(this.id))

val CredentialId.base64String: String
    get() = Util.encodeBase64(bytes)
