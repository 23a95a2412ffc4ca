/*
 * An immutable pair of hex key strings that only SDK code builds. Either key may be null, so
 * callers check each one before showing it.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.Nullable;

/**
 * The public end-to-end encryption keys of a site and of this device, as hex, for display.
 */
public class E2eSiteAndDeviceKeys
{
    @Nullable
    private final String mSitePublicKeyHex;
    @Nullable
    private final String mDevicePublicKeyHex;

    /**
     * Package-private; either argument may be null.
     */
    E2eSiteAndDeviceKeys(@Nullable String sitePublicKeyHex, @Nullable String devicePublicKeyHex)
    {
        mSitePublicKeyHex = sitePublicKeyHex;
        mDevicePublicKeyHex = devicePublicKeyHex;
    }

    @Nullable
    public String getSitePublicKeyHex()
    {
        return mSitePublicKeyHex;
    }

    @Nullable
    public String getDevicePublicKeyHex()
    {
        return mDevicePublicKeyHex;
    }
}
