/*
 * Value object handed to configure, which reads the unlock channel id from it through
 * getUnlockChannelId and passes that id to the SDK when it builds it.
 */
package com.mellarel.security.mobileaccess;

import android.app.PendingIntent;
import android.support.annotation.NonNull;

/**
 * The notification channels the SDK posts its notifications to, and the intents sent when they
 * are tapped.
 */
public class NotificationsConfiguration
{
    /**
     * Final and set once, so the id cannot change after configure has read it.
     */
    @NonNull
    private final String mUnlockChannelId;
    /**
     * @param unlockChannelId            Channel of the notifications shown when a reader can be unlocked
     * @param unlockIntent               Sent when an unlock notification is tapped
     * @param foregroundServiceChannelId Channel of the notification of the foreground (background scanning) service
     * @param foregroundServiceIntent    Sent when the foreground service notification is tapped
     * @param broadcastChannelId         Channel of the broadcast notifications received from the cloud
     */
    public NotificationsConfiguration(@NonNull String unlockChannelId,
                                      @NonNull PendingIntent unlockIntent,
                                      @NonNull String foregroundServiceChannelId,
                                      @NonNull PendingIntent foregroundServiceIntent,
                                      @NonNull String broadcastChannelId)
    {
        mUnlockChannelId = unlockChannelId;
    }

    /**
     * Returns the channel id exactly as given; nothing here checks that it is non-empty.
     */
    @NonNull
    public String getUnlockChannelId()
    {
        return mUnlockChannelId;
    }
}
