/*
 * Receives TOTP code changes: full codes for those added or updated, and only credential
 * identifiers for those removed.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

import java.util.List;

public interface TotpUpdateListener
{
    /**
     * @param removedTotpCodeIds The credential identifiers whose codes are gone
     */
    void onTotpCodesUpdated(@NonNull List<TotpCode> addedOrUpdatedTotpCodes, @NonNull List<String> removedTotpCodeIds);
}
