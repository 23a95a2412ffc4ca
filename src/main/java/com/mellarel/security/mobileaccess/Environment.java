/*
 * Exposes the phone's mobile access states as a snapshot getter and as an Observable that emits a
 * new collection only when it differs from the last one emitted.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

import java.util.Collection;

import rx.Observable;

/**
 * What the phone allows the SDK to do: its adapters, services, permissions and credentials.
 */
interface Environment {
    @NonNull
    Collection<MobileAccessState> getMobileAccessStates();

    /**
     * Emits the states whenever they may have changed and differ from the last ones emitted.
     */
    @NonNull
    Observable<Collection<MobileAccessState>> mobileAccessStatesChanged();
}
