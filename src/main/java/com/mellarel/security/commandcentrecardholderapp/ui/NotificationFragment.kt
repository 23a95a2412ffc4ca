/*
 * Lists the cardholder's notifications newest first, with swipe-to-delete, undo, an unread badge
 * and banners for notification errors. The SDK pushes added or changed notifications into
 * onNotificationsUpdated, which keeps sortedNotifications ordered and reports each insert or
 * in-place change to the table adapter at the same index. The adapter then reads rows back through
 * the row-count and bind callbacks. Feature state changes and feature errors become prioritised
 * banners, whose handles are kept next to their errors so they can be dismissed later. A swiped
 * row is removed locally at once, but is only deleted in the SDK when its snackbar closes without
 * undo.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.mellarel.security.commandcentrecardholderapp.AndroidMainThreadScheduler
import com.mellarel.security.commandcentrecardholderapp.FatalError
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.RecyclerViewTableAdapter
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator
import com.mellarel.security.commandcentrecardholderapp.Util
import com.mellarel.security.mobileaccess.MobileAccess
import com.mellarel.security.mobileaccess.Notification
import com.mellarel.security.mobileaccess.NotificationStatus
import com.mellarel.security.mobileaccess.NotificationUpdateError
import com.mellarel.security.mobileaccess.NotificationsListener
import com.mellarel.security.mobileaccess.SdkFeatureState
import com.mellarel.security.mobileaccess.SdkFeatureStateListener
import com.google.android.material.snackbar.Snackbar

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import org.slf4j.LoggerFactory

import rx.Observable

/**
 * Finds where a notification goes in a list kept newest first: the index of the first entry that
 * is not newer than it, or the list size if every entry is newer. Example: times [30, 20, 10] and
 * a new time of 25 give 1. A time equal to 20 also gives 1, ahead of the older equal entry. An
 * empty list gives 0.
 */
fun getSortedIndex(notification: Notification, sorted: ArrayList<Notification>): Int {

    var i = 0
    for (sortedNotification in sorted) {
        if(notification.occurrenceTime >= sortedNotification.occurrenceTime) {
            return i
        }

        i++
    }

    return sorted.size
}

class NotificationFragment : TabBarFragment(), RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface, RecyclerViewTableAdapter.RecyclerViewTableAdapterSwipeInterface, NotificationsListener, SdkFeatureStateListener {

    override val nameId = R.string.notifications

    private lateinit var bannerController: PrioritisedBannerController
    private lateinit var noNotificationsTextView: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var tableAdapter: RecyclerViewTableAdapter
    val mobileAccess: MobileAccess = ServiceLocator.sharedLocator.mobileAccess
    private lateinit var snackBarLayout: CoordinatorLayout
    /**
     * The adapter's only data source. Each change here is matched by an adapter call at the same
     * index, so rows and list stay in step.
     */
    private val sortedNotifications = ArrayList<Notification>()
    /**
     * Each tracked error is paired with the handle of the banner it pushed, so that banner can be
     * dismissed when the error clears.
     */
    private val notificationUpdateErrors = ArrayList<Pair<NotificationUpdateError, PrioritisedBannerController.MessageHandle>>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_notifications, container, false)
        noNotificationsTextView = view.findViewById(R.id.fragment_notifications_textview_none)
        // Visible until the first update arrives, since the list starts empty.
        noNotificationsTextView.visibility = View.VISIBLE
        recyclerView = view.findViewById(R.id.fragment_notifications_recycler)
        // The fragment serves as both the data source and the swipe handler for the adapter.
        tableAdapter = RecyclerViewTableAdapter(recyclerView, this, this)
        recyclerView.adapter = tableAdapter

        snackBarLayout = view.findViewById(R.id.fragment_notifications_snackbar)
        bannerController = PrioritisedBannerController(view.findViewById<View>(R.id.simple_banner_root_notifications))

        // Listeners are added only once the views and adapter exist, because their callbacks use
        // them. They are removed in onDestroy.
        mobileAccess.addSdkFeatureStateListener(this)
        mobileAccess.addNotificationsListener(this)

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        mobileAccess.removeSdkFeatureStateListener(this)
        mobileAccess.removeNotificationsListener(this)
    }

    override fun onNotificationsUpdated(addedOrUpdatedNotifications: Collection<Notification>) {
        var shouldScroll = false
        for (newNotification in addedOrUpdatedNotifications) {
            // A match on id means an update to a row already shown; no match means a new
            // notification.
            val idx = sortedNotifications.indexOfFirst { n ->  n.id == newNotification.id}
            if(idx == -1 ) {
                val insertAt = getSortedIndex(newNotification, sortedNotifications)
                sortedNotifications.add(insertAt, newNotification)
                // Example: with times [30, 10], a new notification at 20 is inserted at index 1.
                tableAdapter.insertItemAtIndexPath(RecyclerViewTableAdapter.IndexPath(insertAt, 0))
            } else {
                // Replacing at the same index keeps the row's position; its place in the order is
                // not recalculated.
                sortedNotifications.removeAt(idx)
                sortedNotifications.add(idx, newNotification)
                tableAdapter.invalidateItemAtIndexPath(RecyclerViewTableAdapter.IndexPath(idx, 0))
            }
            // Set when the first row is updated in place, or when a new notification is inserted
            // at index 0 (idx is then -1, so the first row's id is checked).
            if (idx == 0 || sortedNotifications[0].id == newNotification.id){
                shouldScroll = true
            }

        }

        if (shouldScroll) {
            recyclerView.scrollToPosition(0)
        }
        // An empty update still refreshes the empty-list text and the badge.
        noNotificationsTextView.visibility = if (sortedNotifications.isEmpty()) View.VISIBLE else View.GONE
        updateBadge()
    }

    /**
     * The tab badge follows the unread notifications of the list.
     */
    private fun updateBadge() {
        (activity as? MainActivity)?.setNotificationsBadge(sortedNotifications.count { it.status == NotificationStatus.UNREAD })
    }

    override fun onFeatureStatesChanged(featureStates: Collection<SdkFeatureState>) {
        // Checks whether the enum value is present in the reported collection.
        val hasCloudError = featureStates.contains<SdkFeatureState>(SdkFeatureState.ERROR_CLOUD_CONNECTION_FAILED)
        // A CloudConnectionError added through onFeatureError also counts as the tracked entry
        // here.
        val cloudErrorIdx = notificationUpdateErrors.indexOfFirst { it.first is NotificationUpdateError.CloudConnectionError }
        // A banner is pushed only when the state is present and none is tracked, so repeating the
        // same state set adds nothing. Example: a set with the cloud failure pushes one banner; a
        // later set without it removes the pair and dismisses that banner.
        if (hasCloudError && cloudErrorIdx == -1) {
            val error = NotificationUpdateError.CloudConnectionError()
            notificationUpdateErrors.add(Pair<NotificationUpdateError, PrioritisedBannerController.MessageHandle>(error, bannerController.pushContent(error.mapToBannerMessage())))

        } else if (!hasCloudError && cloudErrorIdx != -1) {
            val removedPair = notificationUpdateErrors.removeAt(cloudErrorIdx)
            removedPair.second.dismiss()
        }

        // The notifications-disabled banner is reconciled the same way, independently of the cloud
        // one.
        val hasDisabledError = featureStates.contains<SdkFeatureState>(SdkFeatureState.ERROR_NOTIFICATIONS_DISABLED)
        val disabledErrorIDx = notificationUpdateErrors.indexOfFirst { it.first is NotificationUpdateError.NotificationsDisabled }
        if (hasDisabledError && disabledErrorIDx == -1) {
            val error = NotificationUpdateError.NotificationsDisabled()
            notificationUpdateErrors.add(Pair<NotificationUpdateError, PrioritisedBannerController.MessageHandle>(error, bannerController.pushContent(error.mapToBannerMessage())))

        } else if (!hasDisabledError && disabledErrorIDx != -1) {
            val removedPair = notificationUpdateErrors.removeAt(disabledErrorIDx)
            removedPair.second.dismiss()
        }
    }

    /**
     * Errors of other types are ignored. A null banner leaves nothing tracked for the error; this
     * happens when the fragment is detached or the credential is unknown.
     */
    override fun onFeatureError(error: Error) {
        if (error is NotificationUpdateError) {
            LOG.warn("Error reported via the notification updates channel", error)
            val bannerMessage = error.mapToBannerMessage()
            if (bannerMessage != null) {
                notificationUpdateErrors.add(Pair(error, bannerController.pushContent(bannerMessage)))
            }
        }
    }


    override fun registerViewHolders(recyclerView: RecyclerView?, adapter: RecyclerViewTableAdapter?) {
        // One row layout, registered for section 0, the only section.
        adapter?.registerViewHolderForSection(R.layout.viewholder_notification_row, ::NotificationRowViewHolder,0)
    }

    override fun bindViewHolderForRowAtIndexPath(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, indexPath: RecyclerViewTableAdapter.IndexPath?) {
        if (indexPath == null) {
            // Throws FatalError for a null index or for any section other than 0, as this list has
            // exactly one section.
            throw FatalError("Unable to get index for notification row")
        }
        if (indexPath.section != 0) {
            throw FatalError("Only 1 section available for notification view")
        }
        val holder = viewHolder as NotificationRowViewHolder
        // Row numbers map directly onto sortedNotifications indices.
        val notification = sortedNotifications[indexPath.row]
        holder.bind(notification)
    }

    override fun numberOfRowsInSection(recyclerView: RecyclerView?, section: Int): Int {
        return sortedNotifications.size
    }

    override fun didSelectRowAtIndexPath(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, indexPath: RecyclerViewTableAdapter.IndexPath?) {
        if (indexPath == null) {
            throw FatalError("Unable to get index for notification row")
        }
        // Details only open when the host is MainActivity; otherwise the tap does nothing.
        val notification = sortedNotifications[indexPath.row]
        (activity as? MainActivity)?.showNotificationDetails(notification)
    }

    /**
     * Builds the banner for an error. Returns null when the fragment has no context, or, for a
     * missing credential, when the credential is not found.
     */
    private fun NotificationUpdateError.mapToBannerMessage(): PrioritisedBannerMessage? {
        val ctx = context ?: return null
        return when(this) {
            is NotificationUpdateError.NotificationsDisabled -> {
                // ACTION_APP_NOTIFICATION_SETTINGS and EXTRA_APP_PACKAGE need API 26, so older
                // releases get the message without a Settings action.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    PrioritisedBannerMessage(MessagePriority.MEDIUM, ctx.getString(R.string.error_notifications_disabled), resources.getString(R.string.settings)).apply {
                        setOnActionClickListener {
                            startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, (context as MainActivity).packageName))
                        }
                    }
                } else {
                    PrioritisedBannerMessage(MessagePriority.MEDIUM, ctx.getString(R.string.error_notifications_disabled), null)
                }
            }
            is NotificationUpdateError.CloudConnectionError -> {
                // Cloud failures take CRITICAL priority and offer a Retry action.
                PrioritisedBannerMessage(MessagePriority.CRITICAL, ctx.getString(R.string.error_cloud_connection_error), ctx.getString(R.string.retry)).apply {
                    setOnActionClickListener { mh ->
                        mh.showLoadingIndicator(true)
                        // The loading indicator stays up while the sync runs and is only cleared
                        // from the sync's completion callback.
                        mobileAccess.syncCredentialItemUpdates {
                            // Keep the loading indicator visible briefly before hiding it on the main thread
                            Observable.timer(250L, TimeUnit.MILLISECONDS, AndroidMainThreadScheduler.instance()).subscribe {
                                mh.showLoadingIndicator(false)
                            }
                        }
                    }
                }
            }
            is NotificationUpdateError.MobileCredentialNotFound -> {

                // credentialId comes from the error itself, since this function runs with the
                // error as its receiver.
                val credential = ServiceLocator.sharedLocator.mobileAccess.getMobileCredential(credentialId) ?: return null

                // An empty facility name falls back to the default facility label.
                val title = if (credential.facilityName.isNotEmpty()) credential.facilityName else getString(R.string.default_facility_name)
                // The facility title fills the placeholder in the not-found message. The banner
                // has low priority and a Dismiss action.
                PrioritisedBannerMessage(MessagePriority.LOW, String.format(ctx.getString(R.string.error_mobile_credential_not_found), title), ctx.getString(R.string.dismiss)).apply {
                    setOnActionClickListener { it.dismiss() }
                }
            }
            is NotificationUpdateError.Unexpected -> {
                LOG.error("Unexpected error", this)

                // Unexpected errors are logged and shown at HIGH priority, with only a Dismiss
                // action.
                PrioritisedBannerMessage(MessagePriority.HIGH, ctx.getString(R.string.unexpected_error), ctx.getString(R.string.dismiss)).apply {
                    setOnActionClickListener { it.dismiss() }
                }
            }
            else -> {
                // Any other error type gets the same banner as an unexpected one.
                LOG.error("Unhandled notification error", this)
                PrioritisedBannerMessage(MessagePriority.HIGH, ctx.getString(R.string.unexpected_error), ctx.getString(R.string.dismiss)).apply {
                    setOnActionClickListener { it.dismiss() }
                }
            }

        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(NotificationFragment::class.java)
    }

    override fun swipeViewForViewHolderAtIndexPath(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, indexPath: RecyclerViewTableAdapter.IndexPath?): View {
        // Only the row's inner swipe container is returned as the view to move.
        return (viewHolder as NotificationRowViewHolder).swipeView
    }

    override fun onViewHolderSwipedOut(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, indexPath: RecyclerViewTableAdapter.IndexPath?) {
        // Swipe handling changes the list and the adapter, so it must run on the main thread.
        Util.verifyMainThread()
        if (indexPath == null) {
            throw FatalError("Unable to get index for notification row")
        }
        val notification = sortedNotifications[indexPath.row]

        deleteNotificationWithUndo(notification)
    }

    private fun deleteNotificationWithUndo(notification: Notification) {
        Util.verifyMainThread()
        // The notification is looked up by id rather than by the swiped index, so one that is
        // already gone from the list is not removed again.
        val idx = sortedNotifications.indexOfFirst{ n -> notification.id == n.id}
        if (idx > -1) {
            sortedNotifications.removeAt(idx)
            tableAdapter.removeItemAtIndexPath(RecyclerViewTableAdapter.IndexPath(idx, 0))
            updateBadge()
        }

        // The deletion is only committed once the snackbar is dismissed without undo
        var undoPressed = false

        Snackbar.make(snackBarLayout, R.string.notification_delete_snackbar, Snackbar.LENGTH_LONG).setAction(R.string.notification_delete_snackbar_undo) {
            Util.verifyMainThread()
                // onDismissed also fires after the action is clicked, and it reads this flag, so
                // the SDK delete is skipped on undo.
                undoPressed = true
                // The id is no longer in the list, so onNotificationsUpdated reinserts the
                // notification at its sorted index and refreshes the badge.
                onNotificationsUpdated(listOf(notification))
        }.addCallback(object : Snackbar.Callback() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                Util.verifyMainThread()
                if (!undoPressed) {
                    // Dismissal by timeout, by swipe or by a newer snackbar commits the delete.
                    mobileAccess.deleteNotification(notification)
                }
            }
        }).show()

    }

    override fun allowedSwipeDirections(recyclerView: RecyclerView?): Int {
        // LEFT is allowed in every layout direction. START adds the start side, which is on the
        // right in right-to-left layouts.
        return ItemTouchHelper.START or ItemTouchHelper.LEFT
    }

    override fun numberOfSectionsInRecyclerView(recyclerView: RecyclerView?): Int {
        // Must agree with the section-0 checks in the bind callback.
        return 1
    }
}
