package com.mellarel.security.mobileaccess;

/**
 * Shows the notifications that let the user unlock a reader found by automatic access.
 */
interface NotificationScheduler {
}
