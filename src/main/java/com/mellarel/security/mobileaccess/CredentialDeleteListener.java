/*
 * Receives the single outcome of deleting a credential; an implementer checks which of the two
 * arguments is non-null.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.Nullable;

public interface CredentialDeleteListener
{
    /**
     * Called with the deleted credential on success, or with the error on failure.
     */
    void onCredentialDeleteCompleted(@Nullable MobileCredential mobileCredential, @Nullable Throwable error);
}
