/*
 * Wraps Firebase instance-ID lookup and Android notification settings behind the
 * NotificationManager interface. None of the checks cache anything, so each call reads the current
 * platform state.
 */
package com.mellarel.security.commandcentrecardholderapp.services

import android.content.Context
import android.content.Context.NOTIFICATION_SERVICE
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import android.app.NotificationManager as AndroidNotificationManager

/**
 * Default implementation of the [NotificationManager] interface. Handles retrieving the Firebase instance ID and querying notification states.
 */
class DefaultNotificationManager(context: Context) : NotificationManager {

    private val fcm = FirebaseInstanceId.getInstance()
    private val notificationManagerCompat = NotificationManagerCompat.from(context)
    private val notificationManager = context.getSystemService(NOTIFICATION_SERVICE) as AndroidNotificationManager

    override fun getFirebaseInstanceId(): Task<InstanceIdResult> {
        return fcm.instanceId
    }

    override fun areNotificationsEnabled(): Boolean {
        return notificationManagerCompat.areNotificationsEnabled()
    }

    /**
     * Notification channels only exist from Android O onward, so callers must check the SDK level
     * before calling this.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    override fun isNotificationChannelEnabled(channelId: String): Boolean {
        val notificationChannel = notificationManager.getNotificationChannel(channelId)
        notificationChannel?.let {
            // IMPORTANCE_MIN and IMPORTANCE_NONE fall below IMPORTANCE_LOW and count as disabled.
            return it.importance >= AndroidNotificationManager.IMPORTANCE_LOW
        }
        // An unknown channel ID also reports disabled.
        return false
    }

}
