package com.mellarel.security.commandcentrecardholderapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioAttributes
import android.os.Build
import android.provider.Settings

import com.mellarel.security.commandcentrecardholderapp.model.DefaultPreferences
import com.mellarel.security.commandcentrecardholderapp.model.Preferences
import com.mellarel.security.commandcentrecardholderapp.services.DefaultMobileConnectDatabase
import com.mellarel.security.commandcentrecardholderapp.ui.MainActivity
import com.mellarel.security.mobileaccess.CloudTlsValidationMode
import com.mellarel.security.mobileaccess.MobileAccess
import com.mellarel.security.mobileaccess.MobileAccessProvider
import com.mellarel.security.mobileaccess.NotificationsConfiguration
import com.mellarel.security.mobileaccess.SdkFeature

import java.io.File
import java.util.EnumSet

/**
 * Creates and holds the app's shared services.
 *
 * @property [mobileAccess] An instance of the MobileAccess SDK used to communicate with the server
 * @property [preferences] [Preferences] used to keep track of app state
 */
class ServiceLocator(val application: Application) {

    /**
     * Both are assigned exactly once in init, and mobileAccess only after
     * MobileAccessProvider.configure has run, because getInstance is read straight after it.
     */
    val mobileAccess: MobileAccess
    val preferences: Preferences

    /**
     * Channels are registered first so the ids later passed in NotificationsConfiguration already
     * name existing channels. The database file is resolved once and given to both the SDK and
     * DefaultMobileConnectDatabase.
     */
    init {


        // notification channels are only used on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val notificationManager = application.getSystemService(NotificationManager::class.java)
            val name = application.getString(R.string.unlock_notification_channel_name)
            // This id string is repeated verbatim in NotificationsConfiguration below. Changing
            // one copy without the other points the SDK at a channel that was never created.
            val unlockNotificationChannel = NotificationChannel(
                "com.mellarel.security.commandcentrecardholderapp.UnlockNotificationChannelId",
                name,
                NotificationManager.IMPORTANCE_HIGH)

            // Startup fails here rather than running on without any notification channels. No
            // channel has been registered at this point.
            if (notificationManager == null) {
                throw FatalError("Unable to get NotificationManager")
            }

            // Sound, vibration, lights and visibility only apply when the channel id is first
            // created. Later createNotificationChannel calls keep whatever the user has already
            // set for an existing channel.
            unlockNotificationChannel.enableVibration(true)
            unlockNotificationChannel.enableLights(true)
            // VISIBILITY_PUBLIC shows the full notification content on the lock screen.
            unlockNotificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            unlockNotificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            )

            unlockNotificationChannel.description =
                application.getString(R.string.unlock_notification_channel_desc)

            // This will create the channel or alter it if it already exists
            notificationManager.createNotificationChannel(unlockNotificationChannel)

            // Additionally create a low priority default channel
            val nonNotifyingChannel = NotificationChannel(
                "com.mellarel.security.commandcentrecardholderapp.ForegroundNotificationChannelId",
                application.getString(R.string.foreground_notification_channel_name),
                NotificationManager.IMPORTANCE_MIN
            )

            // Minimum importance with no badge keeps the foreground service notification silent
            // and out of the launcher icon.
            nonNotifyingChannel.setShowBadge(false)
            nonNotifyingChannel.importance = NotificationManager.IMPORTANCE_MIN
            nonNotifyingChannel.description =
                application.getString(R.string.foreground_notification_channel_desc)

            notificationManager.createNotificationChannel(nonNotifyingChannel)

            // Create a high priority channel
            val broadcastNotificationChannel = NotificationChannel(
                "com.mellarel.security.commandcentrecardholderapp.BroadcastNotificationChannelId",
                application.getString(R.string.broadcast_notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH)

            broadcastNotificationChannel.enableVibration(true)
            broadcastNotificationChannel.enableLights(true)
            broadcastNotificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            broadcastNotificationChannel.setSound(
                Settings.System.DEFAULT_NOTIFICATION_URI,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )

            broadcastNotificationChannel.description =
                application.getString(R.string.broadcast_notification_channel_desc)

            notificationManager.createNotificationChannel(broadcastNotificationChannel)
        }

        // The database file sits under the directory from Util.getDatabaseDirectory. If that
        // directory cannot be created, construction stops with FatalError.
        val databasePath = Util.getDatabaseDirectory(application)
        val file = File(databasePath, "cc_cardholder_app_db.db")

        /**
         * Options related to communication with the server, passed to the MobileAccess SDK.
         */
        val options = mutableMapOf<String, Any>()
        options["useDorroTroSdk"] = true

        // Check necessary Play Services version and get the SMS app signature hash if allowed
        val smsRetrieverHelper = SmsRetrieverHelper(application.applicationContext)
        // This is null when Play services is not installed, and then smsRetrieverHash is simply
        // left out of options.
        val currentPlayServicesVersion = smsRetrieverHelper.googlePlayServicesInstalledVersion()
        // Ensure we have Play Services APK version 10.2 or newer
        if (currentPlayServicesVersion != null && currentPlayServicesVersion > 10200000) {
            // first() throws if no signature could be hashed (for example an empty list), which
            // aborts construction of the locator.
            options["smsRetrieverHash"] = smsRetrieverHelper.appSignatures.first()
        }

        /**
         * TLS certificate validation mode used for cloud connections.
         */
        val mobileAccessCertificateValidationMode = CloudTlsValidationMode.GALLAGHER_CERTIFICATE_REQUIRED

        /**
         * As part of the NotificationsConfiguration we set the actions associated when the
         * foreground service and notifications are interacted with. Here we send a simple intent to launch the app.
         */
        // The launcher action and category make a notification tap act like opening the app from
        // the home screen. NEW_TASK is needed because the start comes from outside an activity.
        val notificationIntent = Intent(application, MainActivity::class.java)
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        notificationIntent.action = Intent.ACTION_MAIN
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val pendingIntent: PendingIntent
        // FLAG_IMMUTABLE exists from API 23, so older releases get the same PendingIntent without
        // it.
        pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 0 with an equal intent always yields one shared PendingIntent.
            // FLAG_UPDATE_CURRENT updates it in place instead of adding another, and both
            // notification kinds below receive this same object.
            PendingIntent.getActivity(
                application, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getActivity(application, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        val notificationsConfiguration = NotificationsConfiguration(
            // Unlock notifications
            "com.mellarel.security.commandcentrecardholderapp.UnlockNotificationChannelId",
            pendingIntent,

            // Foreground service notification
            "com.mellarel.security.commandcentrecardholderapp.ForegroundNotificationChannelId",
            pendingIntent,

            // Broadcast notifications
            "com.mellarel.security.commandcentrecardholderapp.BroadcastNotificationChannelId")

        // Configure MobileAccess SDK
        val alwaysRequiredSdkFeatures: EnumSet<SdkFeature> = EnumSet.of(
            SdkFeature.NOTIFICATIONS,
            SdkFeature.SALTO,
            SdkFeature.DIGITAL_ID,
            SdkFeature.TOTP
        )

        // configure must complete before MobileAccessProvider.getInstance is called.
        MobileAccessProvider.configure(application, file.path, notificationsConfiguration,
            alwaysRequiredSdkFeatures,
            mobileAccessCertificateValidationMode, options)

        // Grab instance
        mobileAccess = MobileAccessProvider.getInstance()

        // Create preferences
        preferences = DefaultPreferences(application)

        // Create database
        DefaultMobileConnectDatabase(application, file)
    }

    /**
     * The default can be set only once. A second call throws, so sharedLocator never switches to a
     * different instance.
     */
    internal fun setAsDefault(): ServiceLocator {
        if (sSharedLocator!= null) throw FatalError("Attempted to reconfigure default service locator")
        sSharedLocator = this
        return this
    }

    companion object {

        private var sSharedLocator: ServiceLocator? = null

        /**
         * Get the instance of [ServiceLocator] configured by the platform
         */
        val sharedLocator: ServiceLocator get() = synchronized(this) {
            // This throws until setAsDefault has been called and never returns null.
            sSharedLocator ?: throw FatalError("The shared locator has not been configured. See ServiceLocator#setAsDefault()")
        }
    }

}
