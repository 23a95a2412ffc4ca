package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * What a connection to a reader is for: the reason it was made and the action to authenticate.
 */
class AuthenticationRequest {
    @NonNull private final ConnectReason mConnectReason;
    @NonNull private final AuthenticationAction mAction;

    AuthenticationRequest(@NonNull ConnectReason connectReason, @NonNull AuthenticationAction action) {
        mConnectReason = connectReason;
        mAction = action;
    }
}
