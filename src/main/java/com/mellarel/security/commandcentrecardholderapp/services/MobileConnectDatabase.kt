package com.mellarel.security.commandcentrecardholderapp.services

import java.net.URI

/**
 * Callers should use transaction(), which guarantees close() is called.
 */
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
