package com.mellarel.security.mobileaccess;

import android.content.Context;
import android.support.annotation.NonNull;

import rx.functions.Func1;

/**
 * Posts the unlock notifications, built for each reader by the details factory.
 */
class DefaultNotificationScheduler implements NotificationScheduler {
    @NonNull private final Context mContext;
    @NonNull private final Environment mEnvironment;
    @NonNull private final Func1<Reader, NotificationDetails> mNotificationDetailsFactory;

    DefaultNotificationScheduler(@NonNull Context context,
                                 @NonNull Environment environment,
                                 @NonNull Func1<Reader, NotificationDetails> notificationDetailsFactory) {
        mContext = context;
        mEnvironment = environment;
        mNotificationDetailsFactory = notificationDetailsFactory;
    }
}
