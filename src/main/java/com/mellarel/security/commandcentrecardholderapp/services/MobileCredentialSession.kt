package com.mellarel.security.commandcentrecardholderapp.services

import java.net.URISyntaxException

import org.json.JSONObject

/**
 * Mobile Credential-specific resources that can be obtained from a login session.
 *
 * @property updates URI to notifications.
 * @property delete URI to invalidate a Mobile Credential (associated with this login session)
 * @property notificationToken link for the notification token, if present.
 */
data class MobileCredentialSession(
    val updates: Link,
    val delete: Link,
    val notificationToken: Link?
) {
    /**
     * A missing "notificationToken" object gives a null link. "updates" and "delete" are always
     * passed to Link, even when the key is absent.
     */
    @Throws(URISyntaxException::class)
    constructor(json: JSONObject) : this(
        updates = Link(json.optJSONObject("updates")),
        delete = Link(json.optJSONObject("delete")),
        notificationToken = json.optJSONObject("notificationToken")?.let { Link(it) }
    )
}
