/*
 * Callback for the SDK's overall state. Each call carries the whole current set of states, so a
 * listener can replace what it shows.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

import java.util.Collection;

public interface SdkStateListener
{
    /**
     * Called when the SDK is added as a listener, and whenever the scanning flag or the states
     * change.
     *
     * @param isScanning Whether scanning has been requested
     * @param states     The states that currently keep the SDK from working fully
     */
    void onStateChanged(boolean isScanning, @NonNull Collection<MobileAccessState> states);
}
