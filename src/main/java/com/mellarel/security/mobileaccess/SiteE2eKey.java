package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * The end-to-end encryption key of the site of a credential.
 */
public class SiteE2eKey
{
    @NonNull
    private final String mCredentialId;
    @NonNull
    private final byte[] mSiteE2eKey;

    SiteE2eKey(@NonNull String credentialId, @NonNull byte[] siteE2eKey)
    {
        mCredentialId = credentialId;
        mSiteE2eKey = siteE2eKey;
    }

    /**
     * @return The identifier of the mobile credential, see {@link MobileCredential#getId()}
     */
    @NonNull
    public String getCredentialId()
    {
        return mCredentialId;
    }

    @NonNull
    public byte[] getSiteE2eKey()
    {
        return mSiteE2eKey;
    }
}
