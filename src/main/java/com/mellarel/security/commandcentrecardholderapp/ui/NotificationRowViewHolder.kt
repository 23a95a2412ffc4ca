/*
 * Shows one notification row. bind fills the summary message from the body, the site line from the
 * title and a relative date, and makes all three bold while the notification is unread. swipeView
 * is exposed so the list's swipe handling can move only that container.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.formatRelative
import com.mellarel.security.mobileaccess.Notification
import com.mellarel.security.mobileaccess.NotificationStatus
import java.util.Date

class NotificationRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)  {

    val swipeView: View = itemView.findViewById(R.id.viewholder_notification_container_swipe)
    private val mNotificationMessage: TextView = itemView.findViewById(R.id.viewholder_notification_row_message)
    private val mNotificationSite: TextView = itemView.findViewById(R.id.viewholder_notification_row_site)
    private val mNotificationDate: TextView = itemView.findViewById(R.id.viewholder_notification_row_date)

    private fun setMessage(message: String) {
        mNotificationMessage.text = formatForSummarising(message)
    }

    private fun setSite(site: String) {
        mNotificationSite.text = site
    }

    private fun setDate(date: Date) {
        mNotificationDate.text = date.formatRelative()
    }

    private fun setBold(bold: Boolean) {
        // The style is reapplied on every bind, so a reused holder loses the bold once its new
        // notification is read.
        val style = if (bold) {
            Typeface.BOLD
        } else {
            Typeface.NORMAL
        }

        mNotificationMessage.setTypeface(null, style)
        mNotificationSite.setTypeface(null, style)
        mNotificationDate.setTypeface(null, style)
    }

    fun bind(notification: Notification) {
        setMessage(notification.body)
        setSite(notification.title)
        setDate(notification.occurrenceTime)
        setBold(notification.status == NotificationStatus.UNREAD)
    }

    companion object {
        fun formatForSummarising(msg: String): String {
            // Trims the ends, then collapses each run of carriage returns and line feeds into one
            // space. Example: "Door\r\n\r\nopened " becomes "Door opened".
            return msg.trim().replace("[\\r\\n]+".toRegex(RegexOption.MULTILINE), " ")
        }
    }
}
