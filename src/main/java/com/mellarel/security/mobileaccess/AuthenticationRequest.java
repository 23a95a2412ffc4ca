/*
 * Pairs a connect reason with an authentication action as one immutable value, which
 * BluetoothConnectionManager.connectTo takes along with a reader id.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * What a connection to a reader is for: the reason it was made and the action to authenticate.
 */
class AuthenticationRequest {
    @NonNull final ConnectReason connectReason;
    @NonNull final AuthenticationAction action;

    AuthenticationRequest(@NonNull ConnectReason connectReason, @NonNull AuthenticationAction action) {
        this.connectReason = connectReason;
        this.action = action;
    }
}
