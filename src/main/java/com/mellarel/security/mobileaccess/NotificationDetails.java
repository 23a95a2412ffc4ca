package com.mellarel.security.mobileaccess;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

/**
 * What an unlock notification shows, and the channel it goes to.
 */
class NotificationDetails {
    @NonNull private final String mChannelId;
    @DrawableRes private final int mSmallIcon;
    @NonNull private final String mTitle;
    @NonNull private final String mMessage;

    NotificationDetails(@NonNull String channelId, @DrawableRes int smallIcon, @NonNull String title, @NonNull String message) {
        mChannelId = channelId;
        mSmallIcon = smallIcon;
        mTitle = title;
        mMessage = message;
    }
}
