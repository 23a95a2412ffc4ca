package com.mellarel.security.mobileaccess;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * An implementation of an access result which stores an access
 * decision and the identifier of the mobile device that requested access.
 */
class AccessResultImpl implements AccessResult
{
    private static final long serialVersionUID = 1L;

    @NonNull
    private AccessDecision mAccessDecision;
    @NonNull
    private String mDeviceId;

    /**
     * Create an access result
     *
     * @param deviceId The identifier of the mobile device requesting access
     * @param decision The decision value
     */
    AccessResultImpl(@NonNull String deviceId, byte decision)
    {
        mDeviceId = deviceId;
        // Byte.valueOf(decision).intValue() sign-extends, so 0x7F gives 127 but 0xFF gives -1
        // before parsing.
        mAccessDecision = AccessDecision.parse(Byte.valueOf(decision).intValue());
    }

    @NonNull
    @Override
    public String getDeviceId()
    {
        return mDeviceId;
    }

    @NonNull
    @Override
    public AccessDecision getAccessDecision()
    {
        return mAccessDecision;
    }

    @NonNull
    @Override
    public AccessMode getAccessMode()
    {
        // The result of the access action (see getAction), so always an access.
        return AccessMode.ACCESS;
    }

    @Override
    public boolean isAccessGranted()
    {
        // Only positive decision values grant access; zero and every byte from 0x80 to 0xFF
        // (negative after sign extension) do not.
        return mAccessDecision.getValue() > 0;
    }

    @Override
    public boolean isSuccessful()
    {
        return isAccessGranted();
    }

    @Override
    public AuthenticationAction getAction()
    {
        // Always the default access action, whatever decision was received.
        return AuthenticationAction.access();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(getDeviceId());
        // Must stay in the same order as the Parcel constructor reads: device id first, then the
        // decision string.
        dest.writeString(getAccessDecision().toString());
    }

    private AccessResultImpl(Parcel in)
    {
        mDeviceId = in.readString();
        // The string written by writeToParcel is turned back into the decision with valueOf.
        mAccessDecision = AccessDecision.valueOf(in.readString());
    }

    public static final Parcelable.Creator<AccessResultImpl> CREATOR
            = new Parcelable.Creator<AccessResultImpl>()
    {
        public AccessResultImpl createFromParcel(Parcel in)
        {
            return new AccessResultImpl(in);
        }

        public AccessResultImpl[] newArray(int size)
        {
            return new AccessResultImpl[size];
        }
    };
}
