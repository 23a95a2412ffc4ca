/*
 * Two-state read flag carried by each notification.
 */
package com.mellarel.security.mobileaccess;

/**
 * Whether a notification has been read.
 */
public enum NotificationStatus
{
    UNREAD,
    READ
}
