/*
 * Produces one stream of notification events by merging stored notifications, a remote sync of
 * every credential, a check that notifications are enabled, and events pushed later through a
 * shared subject. A sync follows each credential's updates links page by page, stores each page in
 * a database transaction and keeps the next link, in memory and in the database, as the starting
 * point of the following sync. NotificationChangeProcessor then drops empty batches and repeated
 * error states. The service also registers the Firebase token with each credential's cloud client,
 * retrying with backoff.
 */
package com.mellarel.security.commandcentrecardholderapp.services

import android.os.Build
import com.mellarel.security.commandcentrecardholderapp.Util
import com.mellarel.security.mobileaccess.MobileAccess
import com.mellarel.security.mobileaccess.MobileCredential
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import org.slf4j.LoggerFactory
import rx.Completable
import rx.Observable
import rx.Single
import rx.subjects.PublishSubject

class NotificationService(private val notificationManager: NotificationManager,
                          private val cloudNetworkClientFactory: (MobileCredential) -> CloudNetworkClient,
                          private val mobileAccess: MobileAccess,
                          private val mobileConnectDatabase: MobileConnectDatabase) {
    companion object {
        /**
         * Channel that must also be enabled, on Android O and later, for notifications to count as
         * enabled.
         */
        const val BroadcastNotificationChannelId = "com.mellarel.security.commandcentrecardholderapp.BroadcastNotificationChannelId"
    }

    internal val logger = LoggerFactory.getLogger(NotificationService::class.java)

    /**
     * Feeds events from later calls into every stream already returned by getNotificationChanges;
     * serialized so several threads may call onNext, and events sent before a subscription are not
     * replayed to it.
     */
    private val changeSubject = PublishSubject.create<NotificationEvent>().toSerialized()
    /**
     * Next updates link per credential, consulted before the database and written only after the
     * storing transaction completes.
     */
    private val lastUpdateLinks = mutableMapOf<CredentialId, URI>()
    internal var currentSyncTask: Observable<NotificationEvent>? = null

    /**
     * Emits each page and, when it held any broadcast notifications, concatenates the pages from
     * its next link; the first empty page ends the stream. E.g. three non-empty pages then an
     * empty one give four pages. concat subscribes to the following page only after the current
     * one completes.
     */
    internal fun getUpdatesFromCloud(updatesUri: URI, cloudNetworkClient: CloudNetworkClient): Observable<MobileCredentialUpdate> {
        return cloudNetworkClient.getUpdates(updatesUri)
                .flatMapObservable {
                    if (it.broadcastNotifications.isEmpty()) {
                        Observable.just(it)
                    } else {
                        Observable.concat(Observable.just(it), getUpdatesFromCloud(it.next.href, cloudNetworkClient))
                    }
                }
    }

    /**
     * Credentials sync concurrently through merge. Each page becomes an ADD event of the
     * notifications just stored, and any failure ends that credential's sync with one ADD error
     * event, so one credential's failure does not fail the merged stream.
     */
    internal fun fetchRemoteNotifications(mobileCredentials: Collection<MobileCredential>): Observable<NotificationEvent> {
        val mobileCredentialSyncTasks = mobileCredentials.map { credential ->
            val client = cloudNetworkClientFactory(credential)
            val credentialId = credential.credentialId
            getUpdatesUri(credentialId, client)
                    .flatMapObservable {
                        getUpdatesFromCloud(it, client)
                    }
                    .map {
                        val notifications = storeNotifications(credential, it)
                        NotificationEvent.add(notifications.toTypedArray())
                    }
                    .onErrorReturn {
                        val error = when(it) {
                            is CloudNetworkConnectionError.NetworkFailure -> NotificationUpdateError.CloudConnectionError()
                            is CloudNetworkConnectionError.MobileCredentialNotFound -> NotificationUpdateError.MobileCredentialNotFound(credentialId)
                            else -> NotificationUpdateError.Unexpected(it)
                        }

                        NotificationEvent.add(error)
                    }
                    .flatMap {
                        // Every event that is not a cloud connection error is preceded by a REMOVE
                        // of CloudConnectionError, clearing that error once an attempt ends
                        // without a network failure. E.g. a page of two notifications emits
                        // REMOVE(CloudConnectionError) then ADD(two notifications).
                        if (it.error?.entity is NotificationUpdateError.CloudConnectionError) {
                            Observable.just(it)
                        } else {
                            Observable.from(arrayOf(NotificationEvent.remove(NotificationUpdateError.CloudConnectionError()), it))
                        }
                    }
        }

        return Observable.merge(mobileCredentialSyncTasks)
    }

    private fun getUpdatesUri(credentialId: CredentialId, cloudNetworkClient: CloudNetworkClient): Single<URI> {
        // The in-memory link takes precedence over the stored one; with neither, a session is
        // fetched and its updates link becomes the starting point.
        val lastLocallyStoredUri = lastUpdateLinks[credentialId] ?: mobileConnectDatabase.getLastUpdateUri(credentialId)

        return if (lastLocallyStoredUri != null) {
            Single.just(lastLocallyStoredUri)
        } else {
            cloudNetworkClient.getSession().map { it.updates.href }
        }
    }

    private fun fetchLocalNotifications(mobileCredentials: Collection<MobileCredential>): Observable<NotificationEvent> {
        // Read when getNotificationChanges is called, not on subscription. Notifications whose
        // credential is not among the given ones keep a null credential instead of being dropped.
        val setOfNotifications = mobileConnectDatabase.getNotifications()

        val notifications = setOfNotifications.map { (notificationId, credentialId, title, body, occurrenceTime, status) ->
            val credential = mobileCredentials.firstOrNull { it.credentialId == credentialId }

            Notification(notificationId, credential, title, body, occurrenceTime, status)
        }

        return Observable.just(notifications).map {
            NotificationEvent.add(it.toTypedArray())
        }
    }

    private fun fetchConfigurationErrors(): Observable<NotificationEvent> {
        val notificationsNotEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            !notificationManager.areNotificationsEnabled() || !notificationManager.isNotificationChannelEnabled(BroadcastNotificationChannelId)
        } else {
            !notificationManager.areNotificationsEnabled()
        }

        // Emits ADD when disabled and REMOVE when enabled, so a later check can clear an earlier
        // error; the processor passes only a change of state.
        val notificationConfiguration = if (notificationsNotEnabled) {
            NotificationEvent.add(NotificationUpdateError.NotificationsDisabled())
        } else {
            NotificationEvent.remove(NotificationUpdateError.NotificationsDisabled())
        }

        return Observable.just(notificationConfiguration)
    }

    /**
     * Requires the main thread, checked by Util.verifyMainThread. A page's notifications, all
     * UNREAD, and its next link are written in one transaction; the returned notifications take
     * their ids from the DbNotification that addNotification returns, not from the 0 passed in.
     */
    internal fun storeNotifications(mobileCredential: MobileCredential,
                                  mobileCredentialUpdate: MobileCredentialUpdate): List<Notification> {
        Util.verifyMainThread()

        mobileConnectDatabase.beginTransaction().use {
            try {
                val notifications = mobileCredentialUpdate.broadcastNotifications.map { broadcastNotification ->
                    mobileConnectDatabase.addNotification(DbNotification(0L, mobileCredential.credentialId,
                            broadcastNotification.title, broadcastNotification.body,
                            broadcastNotification.occurrenceTime, NotificationStatus.UNREAD))
                }

                mobileConnectDatabase.setLastUpdateUri(mobileCredential.credentialId, mobileCredentialUpdate.next.href)
                it.complete()
                // Set only after complete() returns, so an exception before it leaves the cached
                // link unchanged.
                lastUpdateLinks[mobileCredential.credentialId] = mobileCredentialUpdate.next.href

                return notifications.map { Notification(mobileCredential, it) }
            } catch (e: Exception) {
                // The rethrown exception reaches onErrorReturn in fetchRemoteNotifications and
                // becomes an error event for this credential.
                logger.error("There was an error adding notifications and storing the last update URI")
                throw e
            }
        }
    }

    /**
     * Passes only real state changes. Each error kind remembers its last ChangeType, starting as
     * REMOVE, and an error event passes only when its type differs; MobileCredentialNotFound is
     * tracked per credential id and Unexpected per equal error, meaning the same cause message.
     * Notification events pass only with a non-empty array. getNotificationChanges creates a new
     * processor, and so fresh state, per call.
     */
    class NotificationChangeProcessor(private val changeStream: Observable<NotificationEvent>) {
        private val logger = LoggerFactory.getLogger(NotificationChangeProcessor::class.java)

        private var lastCloudConnectionErrorStatus = ChangeType.REMOVE
        private var lastNotificationDisabledStatus = ChangeType.REMOVE

        private val lastMobileCredentialNotFoundStatus =  mutableMapOf<CredentialId, ChangeType>()
        private val lastUnexpectedStatus =  mutableMapOf<NotificationUpdateError.Unexpected, ChangeType>()

        fun process(): Observable<NotificationEvent> {
            return changeStream.filter { change ->
                val notificationError = change.error
                if (notificationError != null) {
                    when (val entity = notificationError.entity) {
                        is NotificationUpdateError.CloudConnectionError -> {
                            // E.g. an initial REMOVE is dropped, a following ADD passes and
                            // switches the state, and a repeated ADD is dropped until a REMOVE
                            // arrives.
                            if (lastCloudConnectionErrorStatus == notificationError.changeType) {
                                false
                            } else {
                                lastCloudConnectionErrorStatus = notificationError.changeType
                                true
                            }
                        }
                        is NotificationUpdateError.NotificationsDisabled -> {
                            if (lastNotificationDisabledStatus == notificationError.changeType) {
                                false
                            } else {
                                lastNotificationDisabledStatus = notificationError.changeType
                                true
                            }
                        }
                        is NotificationUpdateError.MobileCredentialNotFound -> {
                            val credentialId = entity.credentialId
                            val status = lastMobileCredentialNotFoundStatus[credentialId] ?: ChangeType.REMOVE

                            if (status == notificationError.changeType) {
                                false
                            } else {
                                lastMobileCredentialNotFoundStatus[credentialId] = notificationError.changeType
                                true
                            }
                        }

                        is NotificationUpdateError.Unexpected -> {
                            val status = lastUnexpectedStatus[entity] ?: ChangeType.REMOVE

                            if (status == notificationError.changeType) {
                                logger.warn("Suppress unexpected error (type = ${entity.cause.javaClass.name}")
                                false
                            }  else {
                                lastUnexpectedStatus[entity] = notificationError.changeType
                                true
                            }
                        }
                    }
                } else {
                    change.notifications?.entity?.isNotEmpty() ?: false
                }
            }
        }
    }

    /**
     * Credentials are read at call time. A sync already running is joined without its events,
     * which reach this stream through changeSubject only if notifySyncRequired started it.
     */
    fun getNotificationChanges(): Observable<NotificationEvent> {
        val mobileCredentials = mobileAccess.mobileCredentials
        val changeStream = Observable.merge(fetchLocalNotifications(mobileCredentials),
                syncInternal(mobileCredentials), fetchConfigurationErrors(), changeSubject)

        return NotificationChangeProcessor(changeStream).process()
    }

    /**
     * Nothing runs until subscription; each event is also pushed into changeSubject so streams
     * from getNotificationChanges receive it.
     */
    fun notifySyncRequired(): Observable<NotificationEvent> {
        val mobileCredentials = mobileAccess.mobileCredentials

        return syncInternal(mobileCredentials).doOnNext(changeSubject::onNext)
    }

    // A sync already in progress is joined without repeating its events.
    private fun syncInternal(mobileCredentials: Collection<MobileCredential>): Observable<NotificationEvent> {
        // Deferred so the running-sync check happens at subscription. A new sync is shared and
        // stored, and doAfterTerminate clears it on completion or error so the following
        // subscription starts a fresh sync.
        return Observable.defer {
            synchronized(this) {
                currentSyncTask?.ignoreElements() ?: run {
                    currentSyncTask = fetchRemoteNotifications(mobileCredentials).share()
                            .doAfterTerminate {
                                synchronized(this) {
                                    currentSyncTask = null
                                }
                            }

                    currentSyncTask!!
                }
            }
        }
    }

    fun notifyErrorCheckRequired(): Completable {
        return fetchConfigurationErrors().doOnNext(changeSubject::onNext).toCompletable()
    }

    /**
     * Each attempt fetches the Firebase token and registers it; up to three retries wait 2, 4 and
     * 8 seconds, on top of the retries inside setNotificationToken.
     */
    fun startAcceptingNotifications(): Completable {
        return sendNotificationToken()
                .retryWhen {
                    exponentialBackoff(it, 3)
                            .doOnNext { logger.info("Retrying to sendNotificationToken") }
                }
    }

    /**
     * Pairs each error with an attempt number from 1 to retries + 1. Attempts up to retries emit a
     * timer of 2^n seconds, after which retryWhen resubscribes; the next attempt re-emits its
     * error and ends retrying. With retries = 3 the waits are 2, 4 and 8 seconds and the fourth
     * failure propagates.
     */
    internal fun exponentialBackoff(errs: Observable<out Throwable>, retries: Int): Observable<Long> {
        return errs.zipWith(Observable.range(1, retries + 1)
        ) { e, integer ->
            Pair(integer, e)
        }.flatMap {
            val (integer, e) = it
            if (integer <= retries) {
                Observable.timer(2.0.pow(integer.toDouble()).toLong(), TimeUnit.SECONDS)
            } else {
                Observable.error(e)
            }
        }
    }

    /**
     * NotificationsUnavailable and MobileCredentialNotFound count as success for that credential.
     * mergeDelayError lets every send finish before reporting a failure, and a retry resubscribes
     * all sends, including those that succeeded.
     */
    fun setNotificationToken(notificationToken: String): Completable {
        val mobileCredentials = mobileAccess.mobileCredentials
        val setNotificationTasks = mobileCredentials.map {credential ->
            val cloudNetworkClient = cloudNetworkClientFactory(credential)

            cloudNetworkClient.setNotificationToken(notificationToken)
                    .onErrorComplete{
                    it is CloudNetworkConnectionError.NotificationsUnavailable ||
                    it is CloudNetworkConnectionError.MobileCredentialNotFound
                }
        }

        return Completable.mergeDelayError(setNotificationTasks)
                .retryWhen {
                    exponentialBackoff(it, 3)
                            .doOnNext { logger.info("Retrying to sendNotificationToken") }
                }
    }

    // Firebase returns a Task object which represents an operation that will be done in the future.
    private fun sendNotificationToken(): Completable {
        // Each subscription, retries included, requests the token again. On success the
        // setNotificationToken Completable is subscribed with this subscriber, so its outcome ends
        // this Completable; a failed token task becomes NotificationTokenUnavailable.
        return Completable.create { subscriber ->
            notificationManager
                    .getFirebaseInstanceId()
                    .addOnSuccessListener {
                        val token = it.token

                        setNotificationToken(token).subscribe(subscriber)
                    }
                    .addOnFailureListener {
                        subscriber.onError(NotificationTokenUnavailable(it))
                    }
        }
    }

    fun deleteNotification(notification: Notification) {
        deleteNotifications(listOf(notification))
    }

    /**
     * One database call deletes all ids, then each notification gets its own REMOVE event.
     */
    private fun deleteNotifications(notifications: List<Notification>) {
        mobileConnectDatabase.deleteNotifications(notifications.map { it.id })

        for (notification in notifications) {
            changeSubject.onNext(NotificationEvent.remove(arrayOf(notification)))
        }
    }

    /**
     * The READ copy has a null credential and is sent as an UPDATE; Notification equality uses
     * only the id, so listeners can match it to their existing entry.
     */
    fun markNotificationAsRead(notification: Notification) {
        mobileConnectDatabase.setNotificationStatus(notification.id, NotificationStatus.READ)

        val newNotification = Notification(notification.id, null, notification.title, notification.body,
                notification.occurrenceTime, NotificationStatus.READ)

        changeSubject.onNext(NotificationEvent(Change(arrayOf(newNotification), ChangeType.UPDATE), null))
    }

    class NotificationTokenUnavailable(cause: Throwable) :
            Exception("Unable to retrieve notification token", cause)
}
