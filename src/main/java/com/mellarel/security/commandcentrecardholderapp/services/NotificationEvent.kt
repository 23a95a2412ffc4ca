/*
 * Describes one change to the notification stream: either a batch of notifications or one update
 * error, each wrapped in a Change with its ChangeType.
 */
package com.mellarel.security.commandcentrecardholderapp.services

data class NotificationEvent (
    val notifications: Change<Array<Notification>>?,
    val error: Change<NotificationUpdateError>?
) {
    /**
     * Each factory fills exactly one of the two fields and leaves the other null; the change
     * processor branches on whether error is null.
     */
    companion object {
        fun add(notifications: Array<Notification>): NotificationEvent {
            return NotificationEvent(
                notifications = Change(notifications, ChangeType.ADD),
                error = null
            )
        }

        fun remove(notifications: Array<Notification>): NotificationEvent {
            return NotificationEvent(
                notifications = Change(notifications, ChangeType.REMOVE),
                error = null
            )
        }

        fun add(error: NotificationUpdateError): NotificationEvent {
            return NotificationEvent(
                notifications = null,
                error = Change(error, ChangeType.ADD)
            )
        }

        fun remove(error: NotificationUpdateError): NotificationEvent {
            return NotificationEvent(
                notifications = null,
                error = Change(error, ChangeType.REMOVE)
            )
        }
    }
}
