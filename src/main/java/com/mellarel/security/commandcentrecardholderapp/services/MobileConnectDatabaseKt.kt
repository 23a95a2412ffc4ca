@file:JvmName("MobileConnectDatabaseKt")

package com.mellarel.security.commandcentrecardholderapp.services

import com.mellarel.security.commandcentrecardholderapp.Util
import com.mellarel.security.mobileaccess.MobileCredential

/**
 * use() calls close() even when the block throws. The block must call complete() or its changes
 * are rolled back. The block's result is returned.
 */
inline fun <T> MobileConnectDatabase.transaction(block: (Transaction) -> T): T =
        beginTransaction().use(block)

/**
 * The credential ID is the raw bytes decoded from the base64 text of id.
 */
val MobileCredential.credentialId: CredentialId get() = CredentialId(Util.decodeBase64(this.id))
