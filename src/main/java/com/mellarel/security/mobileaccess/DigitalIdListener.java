/*
 * Receives Digital ID changes as two lists, the IDs added or changed and the IDs removed, along
 * with the time of the last cloud fetch.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Date;
import java.util.List;

public interface DigitalIdListener
{
    /**
     * @param lastUpdateTime When the IDs were last fetched from the cloud, or null if never
     */
    void onDigitalIdUpdated(@NonNull List<DigitalId> addedOrUpdatedDigitalIds, @NonNull List<DigitalId> removedDigitalIds, @Nullable Date lastUpdateTime);
}
