package com.mellarel.security.commandcentrecardholderapp.services

import java.util.Date

/**
 * A stored notification: a broadcast's title, body and time, tied to a credential and a status.
 */
data class DbNotification(
    val id: Long,
    val credentialId: CredentialId,
    val title: String,
    val body: String,
    val occurrenceTime: Date,
    val status: NotificationStatus
)
