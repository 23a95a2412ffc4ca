package com.mellarel.security.commandcentrecardholderapp.services

import android.annotation.SuppressLint

import com.mellarel.security.mobileaccess.FatalError
import com.mellarel.security.mobileaccess.JsonHttpResponse
import com.mellarel.security.mobileaccess.Jwt
import com.mellarel.security.mobileaccess.JwtResultListener
import com.mellarel.security.mobileaccess.MobileAccess
import com.mellarel.security.mobileaccess.MobileCredential

import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

import rx.Completable
import rx.Observable
import rx.Single
import rx.SingleSubscriber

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

const val DEFAULT_DELETE_CREDENTIAL_REQUEST_TIMEOUT = 10

/**
 * Times carry no zone offset, so the clock time is read as UTC. The lint check is suppressed
 * because no locale is given.
 */
@SuppressLint("SimpleDateFormat")
val UtcOccurrenceTimeDateFormat =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        .apply { timeZone = TimeZone.getTimeZone("UTC") }

/** Lazily transforms each object of the array. */
fun <R> JSONArray.map(transform: (JSONObject) -> R): Sequence<R> =
    (0 until length())
        .asSequence()
        .map { i -> getJSONObject(i).run(transform) }

/**
 * Adapts the listener callback to a Single. A failure wins even if a JWT is also present. A
 * callback with neither value throws FatalError instead of completing the Single.
 */
fun MobileAccess.authenticateCredential(mobileCredential: MobileCredential, requestTimeout: Int): Single<Jwt> =
    Single.create { subscriber: SingleSubscriber<in Jwt> ->
        authenticateCredential(mobileCredential, requestTimeout, JwtResultListener { jwt, failure ->
            when {
                failure != null -> subscriber.onError(failure)
                jwt == null -> throw FatalError("Invalid scenario. At least one parameter should have been non-null")
                else -> subscriber.onSuccess(jwt)
            }
        })
    }

/** Wraps connectivity errors in [CloudNetworkConnectionError.NetworkFailure]. */
internal fun Observable<JsonHttpResponse>.mapNetworkError() =
    onErrorResumeNext { thr ->
        when (thr) {
            is UnknownHostException,
            is SocketException,
            is SocketTimeoutException -> Observable.error<JsonHttpResponse>(
                CloudNetworkConnectionError.NetworkFailure(
                    thr
                )
            )
            else -> Observable.error<JsonHttpResponse>(thr)
        }
    }
