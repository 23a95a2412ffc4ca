/*
 * Callbacks for the optional features: the full set of blocking states on each change, and single
 * errors given as each feature's Error subclass.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

import java.util.Collection;

public interface SdkFeatureStateListener
{
    /**
     * Called with the states that currently keep the optional features from working.
     */
    void onFeatureStatesChanged(@NonNull Collection<SdkFeatureState> featureStates);

    /**
     * Called when a feature fails, with a {@link SaltoError}, {@link DigitalIdError},
     * {@link TotpError} or {@link NotificationUpdateError}.
     */
    void onFeatureError(@NonNull Error error);
}
