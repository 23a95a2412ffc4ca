/*
 * Callback that receives the notifications added or changed by one update.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

import java.util.Collection;

public interface NotificationsListener
{
    void onNotificationsUpdated(@NonNull Collection<Notification> addedOrUpdatedNotifications);
}
