/*
 * Makes the given activity display over the keyguard, choosing the mechanism by platform level.
 */
package com.dorrotro.android.client.utils;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/**
 * Lets an activity show on top of the lock screen, for requests that carry the
 * "dorrotro.showWhenLocked" extension.
 */
public final class ShowWhenLocked {

    private ShowWhenLocked() {
    }

    public static void enable(Activity activity) {
        // Activity.setShowWhenLocked exists only from API 27 (O_MR1), so older releases set the
        // window flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(true);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }
}
