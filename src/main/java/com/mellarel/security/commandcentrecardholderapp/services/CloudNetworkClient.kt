package com.mellarel.security.commandcentrecardholderapp.services

import java.net.URI

import rx.Completable
import rx.Single

/**
 * Every request returns an Rx Single or Completable, so results and failures reach callers through
 * the subscriber rather than as thrown exceptions.
 */
interface CloudNetworkClient {
    /**
     * Get session details from the Command Centre mobile credential session end point.
     *
     * @returns the session details
     */
    fun getSession(): Single<MobileCredentialSession>

    /**
     * Get updates from the Command Centre mobile credential updates end point.
     *
     * @param updatesUri the updates uri of the mobile credential
     * @returns the updates from the mobile credential
     */
    fun getUpdates(updatesUri: URI): Single<MobileCredentialUpdate>

    /**
     * Set the notification Token using the Command Centre mobile credential update end point.
     *
     * @param notificationToken the token to set
     * @returns a completable response
     */
    fun setNotificationToken(notificationToken: String): Completable

    /**
     * Delete the credential using the Command Centre mobile credential delete end point.
     *
     * @returns a completable response
     */
    fun deleteCredential(): Completable
}
