/*
 * Callbacks for opening a door at a Salto lock: first when the lock is found, then once with the
 * outcome.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.Nullable;

public interface SaltoAccessListener
{
    /**
     * Called when the Salto lock has been found and the door is being opened.
     */
    void onPeripheralFound();

    /**
     * Called with either the result or the error.
     */
    void onSaltoAccessCompleted(@Nullable SaltoAccessResult saltoAccessResult, @Nullable SaltoError error);
}
