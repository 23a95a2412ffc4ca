/*
 * Wraps the token string; only package code can create one or read the token, which
 * DefaultNetworkService sends as a Bearer header.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * A JSON web token that authenticates a credential to the cloud.
 */
public class Jwt
{
    @NonNull
    private final String mToken;

    Jwt(@NonNull String token)
    {
        mToken = token;
    }

    @NonNull
    String getToken()
    {
        return mToken;
    }
}
