/*
 * Holds one stored credential's fields as given to the constructor and hands them out unchanged.
 * The only derived value is getId, the raw id re-encoded as Base64 text on each call.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;
import android.util.Base64;

import java.net.URI;
import java.util.Date;
import java.util.List;

/**
 * A credential as stored in the MobileCredential table.
 */
class DefaultMobileCredential implements MobileCredential, FidoCredential {
    /**
     * Kept and returned as the same array, with no copy in either direction, so changing the
     * returned bytes changes this credential's id.
     */
    @NonNull private final byte[] mCredentialId;
    private final int mFacilityId;
    @NonNull private final String mFacilityName;
    @NonNull private final Date mRegisteredDate;
    private final boolean mSecondFactor;
    private final boolean mRevoked;
    @NonNull private final URI mSessionUri;
    /**
     * Held as passed, so the caller's list and this credential share any later change.
     */
    @NonNull private final List<SharedCredential> mSharedCredentials;

    DefaultMobileCredential(@NonNull byte[] credentialId, int facilityId, @NonNull String facilityName, @NonNull Date registeredDate,
                            boolean secondFactor, boolean revoked, @NonNull URI sessionUri, @NonNull List<SharedCredential> sharedCredentials) {
        mCredentialId = credentialId;
        mFacilityId = facilityId;
        mFacilityName = facilityName;
        mRegisteredDate = registeredDate;
        mSecondFactor = secondFactor;
        mRevoked = revoked;
        mSessionUri = sessionUri;
        mSharedCredentials = sharedCredentials;
    }

    /**
     * The raw id in Base64 without line breaks, the form getMobileCredential(String) decodes.
     */
    @NonNull
    @Override
    public String getId() {
        // NO_WRAP keeps the text on one line, the same encoding the Bluetooth exchange uses when
        // it parses a reader result.
        return Base64.encodeToString(mCredentialId, Base64.NO_WRAP);
    }

    @NonNull
    @Override
    public byte[] getCredentialId() {
        return mCredentialId;
    }

    @NonNull
    @Override
    public String getFacilityName() {
        return mFacilityName;
    }

    @Override
    public int getFacilityId() {
        return mFacilityId;
    }

    @NonNull
    @Override
    public Date getRegisteredDate() {
        return mRegisteredDate;
    }

    @Override
    public boolean isSecondFactor() {
        return mSecondFactor;
    }

    @Override
    public boolean isRevoked() {
        return mRevoked;
    }

    @NonNull
    @Override
    public List<SharedCredential> getSharedCredentials() {
        return mSharedCredentials;
    }

    @NonNull
    @Override
    public URI getSessionUri() {
        return mSessionUri;
    }
}
