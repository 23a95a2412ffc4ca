/*
 * Immutable value with one non-null site name, set once by the package-private constructor.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * Another site a mobile credential is shared with.
 */
public class SharedCredential
{
    @NonNull
    private final String mFacilityName;

    SharedCredential(@NonNull String facilityName)
    {
        mFacilityName = facilityName;
    }

    /**
     * @return The name of the site; empty if the site has no name
     */
    @NonNull
    public String getFacilityName()
    {
        return mFacilityName;
    }
}
