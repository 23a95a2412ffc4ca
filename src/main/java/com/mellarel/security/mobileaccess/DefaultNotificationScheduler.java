/*
 * Turns a reader into a posted system notification. The factory supplies the channel, icon, title
 * and text. The app's launch intent becomes the tap action when the package manager returns one,
 * and the notification id comes from the reader's id, so each reader has one slot.
 */
package com.mellarel.security.mobileaccess;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;

import rx.functions.Func1;

/**
 * Posts the unlock notifications, built for each reader by the details factory. Tapping one opens
 * the application.
 */
class DefaultNotificationScheduler implements NotificationScheduler {
    @NonNull private final Context mContext;
    /**
     * Called once per notification; its channelId is used only on Android O and later, where the
     * builder takes it.
     */
    @NonNull private final Func1<Reader, NotificationDetails> mNotificationDetailsFactory;

    DefaultNotificationScheduler(@NonNull Context context,
                                 @NonNull Environment environment,
                                 @NonNull Func1<Reader, NotificationDetails> notificationDetailsFactory) {
        mContext = context;
        mNotificationDetailsFactory = notificationDetailsFactory;
    }

    @Override
    public void showUnlockNotification(@NonNull Reader reader) {
        NotificationDetails details = mNotificationDetailsFactory.call(reader);
        Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        // Notification channels exist only from Android O; older versions use the builder without
        // a channel.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(mContext, details.channelId)
                : new Notification.Builder(mContext);
        builder.setSmallIcon(details.smallIcon)
                .setContentTitle(details.title)
                .setContentText(details.message)
                .setAutoCancel(true);
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(mContext, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the hashCode of the reader id, so a second notification for the same reader
        // replaces the first; two readers whose ids hash alike would also share one slot.
        notificationManager.notify(reader.getId().hashCode(), builder.build());
    }
}
