/*
 * Shows one notification's title, body and full date, and marks the notification as read in the
 * SDK once shown. onCreateView must run before setNotification, because the three text views are
 * lateinit and are only assigned there. The toolbar's back arrow is routed to the activity's back
 * dispatcher.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.widget.TextView
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator
import com.mellarel.security.commandcentrecardholderapp.formatFull
import com.mellarel.security.mobileaccess.Notification

class NotificationDetailsFragment : TabBarFragment() {
    override val nameId = R.string.notification_details
    override val homeIconId: Int? = R.drawable.ic_arrow_back_orange
    private lateinit var mTitleTextView: TextView
    private lateinit var mBodyTextView: TextView
    private lateinit var mDateTextView: TextView

    init {
        // Registering for the options menu in the constructor is what lets onOptionsItemSelected
        // receive the home button.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_notification_details, container, false)
        mTitleTextView = view.findViewById(R.id.notification_details_title)
        mBodyTextView = view.findViewById(R.id.notification_details_body)
        mDateTextView = view.findViewById(R.id.notification_details_date)
        return view
    }

    /**
     * Calling this before the view exists throws UninitializedPropertyAccessException on the first
     * text view.
     */
    fun setNotification(notification: Notification) {
        mTitleTextView.text = notification.title
        mBodyTextView.text = notification.body
        mDateTextView.text = notification.occurrenceTime.formatFull()
        // Opening the details is the step that marks the notification read.
        ServiceLocator.sharedLocator.mobileAccess.markNotificationAsRead(notification)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The home arrow behaves exactly like the system back action.
            activity?.onBackPressedDispatcher?.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
