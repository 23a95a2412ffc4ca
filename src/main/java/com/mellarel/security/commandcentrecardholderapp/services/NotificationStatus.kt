/*
 * Maps the read status of a notification to and from the integer stored in the database, and
 * treats any other stored value as a fatal error.
 */
package com.mellarel.security.commandcentrecardholderapp.services

import com.mellarel.security.commandcentrecardholderapp.FatalError

/** Indicates the read status of a notification */
enum class NotificationStatus {
    UNREAD, READ;

    fun getValue(): Int {
        return when (this) {
            UNREAD -> 0
            READ -> 1
        }
    }

    companion object {
        fun from(value: Int): NotificationStatus {
            return when (value) {
                0 -> UNREAD
                1 -> READ
                else -> throw FatalError("Unknown notification status")
            }
        }
    }
}
