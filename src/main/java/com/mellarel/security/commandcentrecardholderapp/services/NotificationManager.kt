package com.mellarel.security.commandcentrecardholderapp.services

import android.os.Build
import androidx.annotation.RequiresApi

import com.google.android.gms.tasks.Task
import com.google.firebase.iid.InstanceIdResult

/**
 * isNotificationChannelEnabled may only be called on API 26 (O) or later, because notification
 * channels exist only from that level.
 */
interface NotificationManager {
    /**
     * Retrieve the push notification instance Id from Firebase.
     */
    fun getFirebaseInstanceId(): Task<InstanceIdResult>

    /** Are push notifications permitted by user */
    fun areNotificationsEnabled(): Boolean

    /** Checks if notification channel is enabled */
    @RequiresApi(Build.VERSION_CODES.O)
    fun isNotificationChannelEnabled(channelId: String) : Boolean
}
