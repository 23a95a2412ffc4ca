/*
 * Receives the outcome of authenticateCredential as either a token or an error.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.Nullable;

public interface JwtResultListener
{
    /**
     * Called with either the token or the error.
     */
    void onJwtResult(@Nullable Jwt jwt, @Nullable AuthenticationTokenError error);
}
