/*
 * Receives Salto key changes as two lists: keys added or updated, and keys removed.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

import java.util.List;

public interface SaltoUpdateListener
{
    void onSaltoKeysUpdated(@NonNull List<SaltoKeyIdentifier> addedOrUpdatedSaltoKeyIdentifiers, @NonNull List<SaltoKeyIdentifier> removedSaltoKeyIdentifiers);
}
