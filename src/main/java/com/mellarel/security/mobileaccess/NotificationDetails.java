/*
 * Plain holder for the four values an unlock notification needs; code in this package reads its
 * final fields directly, since there are no getters.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

/**
 * What an unlock notification shows, and the channel it goes to.
 */
class NotificationDetails {
    @NonNull final String channelId;
    @DrawableRes final int smallIcon;
    @NonNull final String title;
    @NonNull final String message;

    NotificationDetails(@NonNull String channelId, @DrawableRes int smallIcon, @NonNull String title, @NonNull String message) {
        this.channelId = channelId;
        this.smallIcon = smallIcon;
        this.title = title;
        this.message = message;
    }
}
