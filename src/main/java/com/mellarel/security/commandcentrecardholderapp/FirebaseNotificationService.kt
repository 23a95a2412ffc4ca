/*
 * Receives Firebase Cloud Messaging callbacks and forwards each new token to MobileAccess. Each
 * incoming message with a non-empty data payload becomes a PushNotification, shown as a
 * high-priority notification that opens MainActivity on its notification tab. Every message, with
 * or without a payload, also starts a credential update sync through the same MobileAccess. The
 * PushNotification bundle becomes the intent extras, so MainActivity can rebuild it with
 * PushNotification.parse(Bundle).
 */
package com.mellarel.security.commandcentrecardholderapp

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.mellarel.security.commandcentrecardholderapp.ui.MainActivity
import com.mellarel.security.mobileaccess.MobileAccess
import com.mellarel.security.mobileaccess.SendNotificationTokenResult
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Date
import java.util.UUID
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class FirebaseNotificationService : FirebaseMessagingService() {

    /**
     * This is read from the shared ServiceLocator when the service instance is constructed, so the
     * locator must already hold a MobileAccess by then.
     */
    private val mMobileAccess : MobileAccess = ServiceLocator.sharedLocator.mobileAccess

    override fun onNewToken(token: String) {
        LOG.info("Firebase has issued a new notification token.")
        // The result is only logged, and a failed registration is not retried here.
        mMobileAccess.sendNotificationToken(token, null) {
            when (it) {
                is SendNotificationTokenResult.Success -> LOG.info("Notifications configured")
                is SendNotificationTokenResult.Failure -> LOG.error("Notifications not configured", it.error)
            }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        LOG.trace("Remote message has been received")

        PushNotification.parse(remoteMessage)?.let { pushNotification->
            val notificationBuilder = NotificationCompat.Builder(this, BROADCAST_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle(pushNotification.title)
                .setAutoCancel(true)
                .setGroup(UUID.randomUUID().toString())
                .setContentText(pushNotification.body)

            val intent = Intent(this, MainActivity::class.java)
            intent.flags  = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            // replaceExtras discards any existing extras, so the tab flag has to be added after
            // it.
            intent.replaceExtras(pushNotification.toBundle())
            intent.putExtra(MainActivity.SELECT_NOTIFICATION_TAB, true)

            // This is milliseconds since the epoch cut to the low 32 bits, so it can be negative.
            // It serves as both notification id and PendingIntent request code, so notifications
            // posted in different milliseconds do not replace each other.
            val notificationId = Date().time.toInt()

            showNotification(notificationBuilder, intent, notificationId)
        }

        // This runs for every message, including ones that parse rejected. A null callback
        // argument means the sync finished without error.
        mMobileAccess.syncCredentialItemUpdates {
            if(it == null){
                LOG.debug("Completed sync from onMessageReceived handler")
            } else {
                LOG.error("Error occurred when syncing updates from onMessageReceived with error: {}", it.message)

            }
        }
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
        Log.e("X","onDeletedMessages")
    }



    private fun showNotification(notificationBuilder: NotificationCompat.Builder, intent: Intent, notificationId: Int){
        // FLAG_IMMUTABLE exists only from API 23, so older releases get a mutable pending intent.
        val pendingIntent: PendingIntent = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        notificationBuilder.setContentIntent(pendingIntent)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

        notificationManager?.notify(notificationId, notificationBuilder.build())
    }

    companion object {
        const val BROADCAST_NOTIFICATION_CHANNEL_ID = "com.mellarel.security.commandcentrecardholderapp.BroadcastNotificationChannelId"
        private val LOG: Logger = LoggerFactory.getLogger(FirebaseNotificationService::class.java)
    }


}
