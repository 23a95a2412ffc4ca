package com.mellarel.security.mobileaccess;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

/**
 * What an unlock notification shows, and the channel it goes to.
 */
class NotificationDetails {
    NotificationDetails(@NonNull String channelId, @DrawableRes int smallIcon, @NonNull String title, @NonNull String message) {
    }
}
