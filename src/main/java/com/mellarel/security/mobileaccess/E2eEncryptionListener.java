/*
 * Receives site end-to-end keys in two lists: those added or updated and those removed.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

import java.util.List;

public interface E2eEncryptionListener
{
    void onSiteE2eKeyReceived(@NonNull List<SiteE2eKey> addedOrUpdatedSiteKeys, @NonNull List<SiteE2eKey> removedSiteKeys);
}
