/*
 * Receives the result of sending the push notification token.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

public interface SendNotificationTokenListener
{
    void onSendNotificationTokenResult(@NonNull SendNotificationTokenResult result);
}
