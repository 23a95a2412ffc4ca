/*
 * Wraps the credential's cloud endpoints in Rx calls that each turn an HTTP status into success or
 * a CloudNetworkConnectionError. querySession authenticates the credential, swaps in a network
 * service built from the returned token, fetches the session resource and caches it, and
 * getSession reuses that cache. Updates, token posting and deletion use whichever network service
 * is current; on a 401 they run querySession to re-authenticate and refresh the session, then
 * repeat the request. A 404 becomes MobileCredentialNotFound and other unhandled statuses become
 * UnexpectedHttpStatusCode.
 */
package com.mellarel.security.commandcentrecardholderapp.services

import com.mellarel.security.commandcentrecardholderapp.services.CloudNetworkConnectionError.MobileCredentialNotFound
import com.mellarel.security.commandcentrecardholderapp.services.CloudNetworkConnectionError.NetworkFailure
import com.mellarel.security.commandcentrecardholderapp.services.CloudNetworkConnectionError.NotificationsUnavailable
import com.mellarel.security.commandcentrecardholderapp.services.CloudNetworkConnectionError.UnexpectedHttpStatusCode
import com.mellarel.security.mobileaccess.AuthenticationTokenError
import com.mellarel.security.mobileaccess.MobileAccess
import com.mellarel.security.mobileaccess.MobileCredential
import com.mellarel.security.mobileaccess.NetworkService
import org.json.JSONObject
import rx.Completable
import rx.Single
import java.net.HttpURLConnection
import java.net.URI

class DefaultCloudNetworkClient(
        private val mobileCredential: MobileCredential,
        private val mobileAccess: MobileAccess,
        private val requestTimeout: Int = 60
) : CloudNetworkClient {

    /**
     * Starts as a service built from the timeout alone, without a token, and is replaced each time
     * authentication succeeds, so requests made before the first querySession go out without a
     * token.
     */
    private var networkService: NetworkService = mobileAccess.networkServiceFactory.create(requestTimeout)
    /**
     * Null until querySession first succeeds; afterwards getSession returns it without any network
     * call.
     */
    private var session: MobileCredentialSession? = null

    private fun getAuthenticatedNetworkService(): Single<NetworkService> =
            mobileAccess.authenticateCredential(mobileCredential, requestTimeout)
                    .map { jwt -> mobileAccess.networkServiceFactory.create(jwt, requestTimeout) }
                    .onErrorResumeNext {
                        // Only the credential-not-found and network-error token codes are
                        // translated into this client's error types; any other failure passes
                        // through unchanged.
                        when {
                            it is AuthenticationTokenError && it.code == AuthenticationTokenError.Code.CREDENTIAL_NOT_FOUND -> Single.error(MobileCredentialNotFound())
                            it is AuthenticationTokenError && it.code == AuthenticationTokenError.Code.NETWORK_ERROR -> Single.error(NetworkFailure(it))
                            else -> Single.error(it)
                        }
                    }
                    .doOnSuccess { networkService = it }

    /**
     * Calling this does more than read: it replaces networkService with a freshly authenticated
     * one and overwrites the cached session.
     */
    internal fun querySession(): Single<MobileCredentialSession> =
            getAuthenticatedNetworkService()
                    .flatMap { it.get(mobileCredential.sessionUri).toSingle() }
                    .map { response ->
                        when (response.statusCode) {
                            HttpURLConnection.HTTP_OK -> MobileCredentialSession(response.json!!)
                            HttpURLConnection.HTTP_NOT_FOUND -> throw MobileCredentialNotFound()
                            else -> throw UnexpectedHttpStatusCode(response.statusCode)
                        }
                    }
                    .doOnSuccess { session = it }

    /**
     * Fails with NotificationsUnavailable, without sending anything, when the session carries no
     * notificationToken link.
     */
    internal fun postToken(session: MobileCredentialSession, notificationToken: String): Completable =
            session
                    .notificationToken?.let { link ->
                        networkService
                                .post(link.href, JSONObject().put("token", notificationToken))
                                .mapNetworkError()
                                .toSingle()
                                .flatMapCompletable { response ->
                                    when (response.statusCode) {
                                        HttpURLConnection.HTTP_NO_CONTENT -> Completable.complete()
                                        // The retry uses the freshly queried session, so a changed
                                        // token link is picked up.
                                        HttpURLConnection.HTTP_UNAUTHORIZED -> querySession().flatMapCompletable { postToken(it, notificationToken) }
                                        HttpURLConnection.HTTP_NOT_FOUND -> throw MobileCredentialNotFound()
                                        else -> throw UnexpectedHttpStatusCode(response.statusCode)
                                    }
                                }
                    }
                    ?: Completable.error(NotificationsUnavailable())

    /**
     * Only the first call, or calls made before any query has succeeded, authenticate and hit the
     * network.
     */
    override fun getSession(): Single<MobileCredentialSession> {
        session?.let {
            return Single.just(it)
        }
        return querySession()
    }

    /**
     * Uses the current networkService, which may still be the one without a token; in that case a
     * 401 triggers authentication and the same URI is requested again.
     */
    override fun getUpdates(updatesUri: URI): Single<MobileCredentialUpdate> =
            networkService.get(updatesUri).mapNetworkError().toSingle()
                    .flatMap { response ->
                        when (response.statusCode) {
                            HttpURLConnection.HTTP_OK -> Single.just(MobileCredentialUpdate(response.json!!))
                            HttpURLConnection.HTTP_NOT_FOUND -> throw MobileCredentialNotFound()
                            HttpURLConnection.HTTP_UNAUTHORIZED -> querySession().flatMap { getUpdates(updatesUri) }
                            else -> throw UnexpectedHttpStatusCode(response.statusCode)
                        }
                    }

    override fun setNotificationToken(notificationToken: String): Completable =
            getSession().flatMapCompletable { session ->
                postToken(session, notificationToken)
            }

    override fun deleteCredential(): Completable =
            getSession().flatMapCompletable { session ->
                networkService
                        .delete(session.delete.href).mapNetworkError()
                        .toSingle()
                        .flatMapCompletable { response ->
                            when (response.statusCode) {
                                HttpURLConnection.HTTP_NO_CONTENT -> Completable.complete()
                                // After querySession caches the new session, the recursive
                                // deleteCredential takes it from getSession and sends the delete
                                // through the newly authenticated service.
                                HttpURLConnection.HTTP_UNAUTHORIZED -> querySession().flatMapCompletable { deleteCredential() }
                                HttpURLConnection.HTTP_NOT_FOUND -> throw MobileCredentialNotFound()
                                else -> throw UnexpectedHttpStatusCode(response.statusCode)
                            }
                        }
            }
}
