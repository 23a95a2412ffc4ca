/*
 * Groups the exceptions for cloud network failures; each nested class extends Exception, not this
 * sealed class, so it acts only as a namespace.
 */
package com.mellarel.security.commandcentrecardholderapp.services

sealed class CloudNetworkConnectionError {
    class MobileCredentialNotFound: Exception("Mobile credential not found")
    class NotificationsUnavailable: Exception("Notifications link is unavailable")
    /**
     * Reuses the cause's localized message and keeps the cause.
     */
    class NetworkFailure(cause: Throwable): Exception(cause.localizedMessage, cause)
    class UnexpectedHttpStatusCode(val statusCode: Int): Exception("Unexpected status code $statusCode")
}
