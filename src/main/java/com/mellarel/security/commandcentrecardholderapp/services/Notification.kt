package com.mellarel.security.commandcentrecardholderapp.services

import com.mellarel.security.mobileaccess.MobileCredential

import java.util.Date

/**
 * A notification
 *
 * @property id Id of the notification
 * @property credential the credential the notification belongs to
 * @property title of the notification
 * @property body of the notification
 * @property occurrenceTime of the event that caused the notification
 * @property status of the notification
 */
class Notification(
    val id: Long,
    val credential: MobileCredential?,
    val title: String,
    val body: String,
    val occurrenceTime: Date,
    val status: NotificationStatus
) {
    /**
     * Copies every stored field and attaches the given credential. This constructor never leaves
     * credential null.
     */
    constructor(credential: MobileCredential, dbNotification: DbNotification)
            : this(
        id = dbNotification.id,
        credential = credential,
        title = dbNotification.title,
        body = dbNotification.body,
        occurrenceTime = dbNotification.occurrenceTime,
        status = dbNotification.status
    )

    /**
     * Identity is the id alone. Two notifications with the same id are equal even if title,
     * credential or status differ, so a READ copy matches its UNREAD original.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other is Notification -> this.id == other.id
            else -> false
        }
    }

    /**
     * Hashes only the id, to match equals.
     */
    override fun hashCode(): Int {
        return this.id.hashCode()
    }
}
