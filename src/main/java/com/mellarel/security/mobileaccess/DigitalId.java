/*
 * Holds one Digital ID card: its raw id, the credential it belongs to, the images of its sides,
 * and its status as text and as a type. All are fixed at construction and returned as given.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A digital ID card of a credential.
 */
public class DigitalId
{
    @NonNull
    private final byte[] mId;
    @NonNull
    private final String mCredentialId;
    @NonNull
    private final byte[] mFrontSide;
    @Nullable
    private final byte[] mRearSide;
    @NonNull
    private final String mStatusValue;
    @NonNull
    private final DigitalIdStatusType mStatusType;

    /**
     * Package-private, so only SDK code creates these. The arrays are stored as passed, without
     * copying.
     */
    DigitalId(@NonNull byte[] id, @NonNull String credentialId, @NonNull byte[] frontSide, @Nullable byte[] rearSide,
              @NonNull String statusValue, @NonNull DigitalIdStatusType statusType)
    {
        mId = id;
        mCredentialId = credentialId;
        mFrontSide = frontSide;
        mRearSide = rearSide;
        mStatusValue = statusValue;
        mStatusType = statusType;
    }

    /**
     * Returns the stored array itself, so a caller that changes it changes this ID. The image
     * getters below behave the same.
     */
    @NonNull
    public byte[] getId()
    {
        return mId;
    }

    /**
     * @return The identifier of the mobile credential holding the ID, see {@link MobileCredential#getId()}
     */
    @NonNull
    public String getCredentialId()
    {
        return mCredentialId;
    }

    /**
     * @return The image of the front side
     */
    @NonNull
    public byte[] getFrontSide()
    {
        return mFrontSide;
    }

    /**
     * @return The image of the rear side, or null if the ID has only one side
     */
    @Nullable
    public byte[] getRearSide()
    {
        return mRearSide;
    }

    /**
     * @return The status to show on the ID
     */
    @NonNull
    public String getStatusValue()
    {
        return mStatusValue;
    }

    /**
     * The kind of status, alongside the free text of getStatusValue.
     */
    @NonNull
    public DigitalIdStatusType getStatusType()
    {
        return mStatusType;
    }
}
