package com.mellarel.security.mobileaccess;

import android.content.Context;
import android.support.annotation.NonNull;

import rx.functions.Func1;

/**
 * Posts the unlock notifications, built for each reader by the details factory.
 */
class DefaultNotificationScheduler implements NotificationScheduler {
    DefaultNotificationScheduler(@NonNull Context context,
                                 @NonNull Environment environment,
                                 @NonNull Func1<Reader, NotificationDetails> notificationDetailsFactory) {
    }
}
