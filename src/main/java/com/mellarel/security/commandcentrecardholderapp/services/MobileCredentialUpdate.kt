package com.mellarel.security.commandcentrecardholderapp.services

import java.net.URISyntaxException

import org.json.JSONObject

/**
 * A [MobileCredentialUpdate] holds the broadcast notifications.
 *
 * @property broadcastNotifications list of broadcast notifications
 * @property next contains a link for the next set of notifications to query.
*/
data class MobileCredentialUpdate(
    val broadcastNotifications: List<BroadcastNotificationUpdate>,
    val next: Link
) {
    /**
     * A missing "broadcastNotifications" array gives an empty list rather than an error. "next" is
     * always passed to Link.
     */
    @Throws(URISyntaxException::class)
    constructor(json: JSONObject) : this(
        json.optJSONArray("broadcastNotifications")?.map { BroadcastNotificationUpdate(it) }?.toList() ?: emptyList(),
        Link(json.optJSONObject("next"))
    )
}
