package com.mellarel.security.commandcentrecardholderapp.ui

import com.mellarel.security.mobileaccess.Notification
import java.util.ArrayList

/**
 * Index that keeps the list newest-first. An equal time goes before the existing entry, and an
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
