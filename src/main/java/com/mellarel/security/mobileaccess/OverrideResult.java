/*
 * Holds the outcome of a reader action, meaning the action asked for and whether the reader
 * carried it out, and can be written to and rebuilt from a Parcel.
 */
package com.mellarel.security.mobileaccess;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

class OverrideResult implements AuthenticationResult {
    @NonNull
    private final AuthenticationAction mAction;
    private final boolean mSuccess;

    OverrideResult(@NonNull AuthenticationAction action, boolean success) {
        mAction = action;
        mSuccess = success;
    }

    /**
     * Reads the fields in the order writeToParcel writes them: the action, then an int where 1
     * means success and any other value means failure.
     */
    private OverrideResult(Parcel in) {
        ClassLoader cl = AuthenticationAction.class.getClassLoader();
        mAction = in.readParcelable(cl);
        mSuccess = in.readInt() == 1;
    }

    @Override
    public AuthenticationAction getAction() {
        return mAction;
    }

    @Override
    public boolean isSuccessful() {
        return mSuccess;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor.
        dest.writeParcelable(getAction(), 0);
        dest.writeInt(isSuccessful() ? 1 : 0);
    }

    /**
     * Used by Parcel to rebuild instances written by writeToParcel.
     */
    public static final Parcelable.Creator<OverrideResult> CREATOR =
            new Parcelable.Creator<OverrideResult>() {
                @Override
                public OverrideResult createFromParcel(Parcel source) {
                    return new OverrideResult(source);
                }

                @Override
                public OverrideResult[] newArray(int size) {
                    return new OverrideResult[size];
                }
            };
}
