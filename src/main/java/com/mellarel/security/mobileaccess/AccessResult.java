/*
 * Adds the device, decision and mode to an authentication result; being Parcelable through its
 * parent, it can travel in an Intent or a Bundle.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * The outcome of an access request.
 */
public interface AccessResult extends AuthenticationResult
{
    /**
     * @return The identifier of the mobile device that requested access
     */
    @NonNull
    String getDeviceId();

    @NonNull
    AccessDecision getAccessDecision();

    @NonNull
    AccessMode getAccessMode();

    boolean isAccessGranted();
}
