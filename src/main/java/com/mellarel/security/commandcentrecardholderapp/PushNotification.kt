/*
 * Carries the fields of a push message's data map and converts them to and from a Bundle under the
 * same five keys, so a notification can travel in an Intent and be read back.
 */
package com.mellarel.security.commandcentrecardholderapp

import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage

/**
 * Instances are created only by the two parse functions, and any field is null when its key is
 * missing.
 */
class PushNotification private constructor(
    val title: String?,
    val type: String?,
    val siteName: String?,
    val body: String?,
    val href: String?) {

    /**
     * Null fields are left out rather than stored, so parse(Bundle) reads them back as null.
     */
    internal fun toBundle(): Bundle = Bundle().also {
        title?.let {title-> it.putString(NOTIFICATION_TITLE, title) }
        type?.let {type -> it.putString(NOTIFICATION_TYPE, type) }
        siteName?.let {siteName -> it.putString(NOTIFICATION_SITE_NAME, siteName) }
        body?.let {body ->it.putString(NOTIFICATION_BODY, body) }
        href?.let {href -> it.putString(NOTIFICATION_HREF, href) }
    }

    override fun toString(): String {
        return "type $type, siteName: $siteName, title: $title, body: $body, href: $href"
    }

    companion object {
        private const val NOTIFICATION_HREF = "href"
        private const val NOTIFICATION_BODY = "body"
        private const val NOTIFICATION_SITE_NAME = "siteName"
        private const val NOTIFICATION_TITLE = "title"
        private const val NOTIFICATION_TYPE = "type"

        internal fun parse(remoteMessage: RemoteMessage): PushNotification? {
            // A message with an empty data map yields no notification. A non-empty map that lacks
            // these keys still yields one with all fields null.
            if(remoteMessage.data.isEmpty()){
                return null
            }
            return PushNotification(remoteMessage.data[NOTIFICATION_TITLE],
                remoteMessage.data[NOTIFICATION_TYPE],
                remoteMessage.data[NOTIFICATION_SITE_NAME],
                remoteMessage.data[NOTIFICATION_BODY],
                remoteMessage.data[NOTIFICATION_HREF])
        }

        fun parse(bundle: Bundle): PushNotification? {
            // Any non-empty bundle is accepted, even one holding none of these keys.
            if(bundle.isEmpty){
                return null
            }
            return PushNotification(
                bundle.getString(NOTIFICATION_TITLE),
                bundle.getString(NOTIFICATION_TYPE),
                bundle.getString(NOTIFICATION_SITE_NAME),
                bundle.getString(NOTIFICATION_BODY),
                bundle.getString(NOTIFICATION_HREF))
        }
    }
}
