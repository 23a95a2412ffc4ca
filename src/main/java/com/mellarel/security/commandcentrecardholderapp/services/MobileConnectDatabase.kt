/*
 * Declares the storage contract for notifications, per-credential last-update links and
 * transactions. It also adds a helper that scopes a transaction to a block, and converts a
 * MobileCredential's base64 id to raw CredentialId bytes.
 */
package com.mellarel.security.commandcentrecardholderapp.services

import com.mellarel.security.commandcentrecardholderapp.Util
import com.mellarel.security.mobileaccess.MobileCredential

import java.net.URI

interface MobileConnectDatabase {
    fun beginTransaction(): Transaction

    fun getLastUpdateUri(credentialId: CredentialId): URI?

    fun setLastUpdateUri(credentialId: CredentialId, lastUpdateUri: URI)

    fun getNotifications(): Collection<DbNotification>

    /**
     * Returns the stored notification with the id it was given.
     */
    fun addNotification(notification: DbNotification): DbNotification

    fun deleteNotifications(notificationIds: List<Long>)

    fun setNotificationStatus(notificationId: Long, status: NotificationStatus)
}

/**
 * use closes the transaction after block returns or throws, so block must call complete for its
 * changes to be kept.
 */
inline fun <T> MobileConnectDatabase.transaction(block: (Transaction) -> T): T =
        beginTransaction().use(block)

val MobileCredential.credentialId: CredentialId get() = CredentialId(Util.decodeBase64(this.id))
