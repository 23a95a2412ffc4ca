/*
 * Defines the errors a notification refresh can report, with equality chosen so the change
 * processor can track each error's last add or remove state. Kinds without data are equal whenever
 * their classes match; MobileCredentialNotFound compares by credential id and Unexpected by its
 * cause's message.
 */
package com.mellarel.security.commandcentrecardholderapp.services

import com.mellarel.security.commandcentrecardholderapp.Util

/** Collection of possible errors that can occur during notification refresh */
sealed class NotificationUpdateError {
    class NotificationsDisabled : NotificationUpdateError()

    class MobileCredentialNotFound(val credentialId: CredentialId)
        : NotificationUpdateError() {
        override fun equals(other: Any?): Boolean {
            return other is MobileCredentialNotFound &&
                    other.credentialId == credentialId
        }

        override fun hashCode(): Int {
            return 31 * super.hashCode() + credentialId.hashCode()
        }

        override fun toString(): String {
            return "MobileCredentialNotFound(credentialId = ${Util.encodeBase64(credentialId.bytes)})"
        }
    }

    /** No internet connection or Cloud connection failed */
    class CloudConnectionError : NotificationUpdateError()

    /**
     * Two Unexpected errors whose causes differ in type but share a message are equal and share
     * one entry in the processor's status map; a null message hashes as 0.
     */
    class Unexpected(val cause: Throwable) : NotificationUpdateError() {
        override fun equals(other: Any?): Boolean {
            return other is Unexpected &&
                    other.cause.message == cause.message
        }

        override fun hashCode(): Int {
            return 31 * super.hashCode() + (cause.message?.hashCode() ?: 0)
        }

        override fun toString(): String {
            return "Unexpected(cause = $cause)"
        }
    }

    override fun equals(other: Any?): Boolean {
        return this::class.java == other?.let { it::class.java }
    }

    override fun hashCode(): Int {
        return this::class.java.hashCode()
    }
}
