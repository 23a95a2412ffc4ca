/*
 * Immutable value for one one-time code: the credential and site it belongs to, the code text, and
 * the bounds of the period it is valid in. All fields are set once by the package-private
 * constructor. The strings are non-null, and both bounds are plain longs in epoch milliseconds.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * A time-based one-time password of a credential, valid for one time period.
 */
public class TotpCode
{
    @NonNull
    private final String mCredentialId;
    @NonNull
    private final String mFacilityName;
    @NonNull
    private final String mTotpCode;
    private final long mTimePeriodStart;
    private final long mTimePeriodEnd;

    TotpCode(@NonNull String credentialId, @NonNull String facilityName, @NonNull String totpCode, long timePeriodStart, long timePeriodEnd)
    {
        mCredentialId = credentialId;
        mFacilityName = facilityName;
        mTotpCode = totpCode;
        mTimePeriodStart = timePeriodStart;
        mTimePeriodEnd = timePeriodEnd;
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
    public String getFacilityName()
    {
        return mFacilityName;
    }

    /**
     * Kept as text, which keeps any leading zeros.
     */
    @NonNull
    public String getTotpCode()
    {
        return mTotpCode;
    }

    /**
     * @return The start of the time period, in milliseconds since the epoch
     */
    public long getTimePeriodStart()
    {
        return mTimePeriodStart;
    }

    /**
     * @return The end of the time period, in milliseconds since the epoch
     */
    public long getTimePeriodEnd()
    {
        return mTimePeriodEnd;
    }
}
