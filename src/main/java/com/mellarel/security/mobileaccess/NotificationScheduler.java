package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * Shows the notifications that let the user unlock a reader found by automatic access.
 */
interface NotificationScheduler {
    /**
     * Tells the user that the reader can be opened once they open the application.
     */
    void showUnlockNotification(@NonNull Reader reader);
}
