/*
 * Immutable value holding one site notification: its numeric id, title, body, the time of the
 * event and whether it has been read. The only constructor is package-private, so only code in
 * this package creates these objects.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

import java.util.Date;

/**
 * A broadcast notification a site has sent to a credential.
 */
public class Notification
{
    private final long mId;
    @NonNull
    private final String mTitle;
    @NonNull
    private final String mBody;
    @NonNull
    private final Date mOccurrenceTime;
    @NonNull
    private final NotificationStatus mStatus;

    Notification(long id, @NonNull String title, @NonNull String body, @NonNull Date occurrenceTime, @NonNull NotificationStatus status)
    {
        mId = id;
        mTitle = title;
        mBody = body;
        mOccurrenceTime = occurrenceTime;
        mStatus = status;
    }

    public long getId()
    {
        return mId;
    }

    @NonNull
    public String getTitle()
    {
        return mTitle;
    }

    @NonNull
    public String getBody()
    {
        return mBody;
    }

    /**
     * @return When the event the notification tells of happened
     */
    @NonNull
    public Date getOccurrenceTime()
    {
        // Returns the stored Date object itself, so changing it changes this notification.
        return mOccurrenceTime;
    }

    @NonNull
    public NotificationStatus getStatus()
    {
        return mStatus;
    }
}
