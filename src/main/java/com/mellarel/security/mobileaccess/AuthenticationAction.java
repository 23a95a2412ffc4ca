/*
 * Describes a reader action as an id byte, a display name and two byte producers: one builds the
 * request message for a given FidoCredential, the other yields challenge bytes. Instances come
 * from a parsed TLVWrapper, from the access and enumerate factories, or from a Parcel. Access (id
 * 0xFF) sends only a credential-id TLV, while other ids also send the action id, wrapped in an
 * outer 0x9007 TLV. Equality and hashing use the id alone.
 */
package com.mellarel.security.mobileaccess;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.nio.ByteOrder;

/**
 * Represents an action to be authenticated
 * Pre-defined actions have been provided
 */
class AuthenticationAction implements ReaderAction, Parcelable
{
    /**
     * Compared in equals and mapped in getType; an id of 0xFF is rebuilt as the access action when
     * restored from a Parcel.
     */
    private final byte mId;
    @NonNull
    private final String mName;
    @NonNull
    private final RequestByteProvider mRequestProvider;
    @NonNull
    private final ChallengeByteProvider mChallengeProvider;

    @NonNull
    byte[] getMessageBytes(FidoCredential credential)
    {
        return mRequestProvider.getBytes(credential);
    }

    @NonNull
    byte[] getChallengeBytes()
    {
        return mChallengeProvider.getBytes();
    }

    /**
     * Reads the id from key 0x8008 and the name from key 0x800C. The challenge provider is a
     * method reference to this tlv's getValue, so the wrapper stays referenced and getValue runs
     * on each getChallengeBytes call.
     */
    AuthenticationAction(TLVWrapper tlv)
    {
        this(tlv.getByteValueForKey((short) 0x8008)
            , tlv.getUtf8StringValueForKey((short) 0x800C)
            , getRequestByteProvider(tlv.getByteValueForKey((short) 0x8008))
            , tlv::getValue);
    }

    @NonNull
    private static RequestByteProvider getRequestByteProvider(byte actionId)
    {
        // The lambda captures actionId, so one provider serves any credential for this action. For
        // credential id C and action id A it returns TLV(0x9007, TLV(0x8001, C) followed by
        // TLV(0x8008, A)), all little-endian.
        return (credential) ->
            {
                byte[] id = new TLVWrapper((short) 0x8001, credential.getCredentialId(), ByteOrder.LITTLE_ENDIAN).serialize();
                byte[] actionIdBytes = new TLVWrapper((short) 0x8008, actionId, ByteOrder.LITTLE_ENDIAN).serialize();
                byte[] messageBytes = ArrayUtils.concat(id, actionIdBytes);
                return new TLVWrapper((short) 0x9007, messageBytes, ByteOrder.LITTLE_ENDIAN).serialize();
            };
    }

    private AuthenticationAction(byte actionId, @NonNull String actionName, @NonNull RequestByteProvider requestProvider, @NonNull ChallengeByteProvider challengeProvider)
    {
        mId = actionId;
        mName = actionName;
        mRequestProvider = requestProvider;
        mChallengeProvider = challengeProvider;
    }

    /**
     * Access
     */
    public static AuthenticationAction access()
    {
        return access("Access Door");
    }

    /**
     * Access
     *
     * @param name The name of the Access action
     */
    public static AuthenticationAction access(String name)
    {
        // Unlike other actions, the request is only the credential-id TLV under 0x8001, with no
        // action id or 0x9007 wrapper, and the challenge is always empty.
        return new AuthenticationAction((byte) 0xFF, name, credential ->
            {
                return new TLVWrapper((short) 0x8001, credential.getCredentialId(), ByteOrder.LITTLE_ENDIAN).serialize();
            }, () -> new byte[0]);
    }

    /**
     * Enumerate
     */
    public static AuthenticationAction enumerate()
    {
        // Id 0x00 with the wrapped request form and a one-byte zero challenge; getType reports it
        // as OUTPUT.
        return new AuthenticationAction((byte) 0x00, "Enumerate", getRequestByteProvider((byte) 0x00), () -> new byte[]{0x00});
    }

    /**
     * Only the id is compared, so two actions with the same id but different names or challenges
     * are equal; hashCode matches this.
     */
    @Override
    public boolean equals(Object other)
    {
        if (other == null)
            return false;
        else if (!(other instanceof AuthenticationAction))
            return false;
        else
            return ((AuthenticationAction) other).getId() == getId();
    }

    @Override
    public int hashCode()
    {
        return Byte.valueOf(getId()).hashCode();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(mId);
        dest.writeString(mName);
        // The challenge is copied out at this moment; once restored, the provider replays these
        // fixed bytes instead of re-reading a TLV.
        byte[] challenge = getChallengeBytes();
        dest.writeInt(challenge.length);
        dest.writeByteArray(challenge);
    }

    public static final Parcelable.Creator<AuthenticationAction> CREATOR
        = new Parcelable.Creator<AuthenticationAction>()
    {
        public AuthenticationAction createFromParcel(Parcel in)
        {
            byte id = in.readByte();
            String name = in.readString();
            int challengeLength = in.readInt();
            byte[] challenge = new byte[challengeLength];
            in.readByteArray(challenge);
            // The request provider is not parcelled; it is rebuilt from the id: the bare
            // credential-id form for access, else the wrapped 0x9007 form.
            return id == (byte) 0xFF ? access(name) : new AuthenticationAction(id, name, getRequestByteProvider(id), () -> challenge);
        }

        public AuthenticationAction[] newArray(int size)
        {
            return new AuthenticationAction[size];
        }
    };

    @NonNull
    @Override
    public String getName()
    {
        return mName;
    }

    @Override
    public byte getId()
    {
        return mId;
    }

    @NonNull
    @Override
    public ReaderActionType getType()
    {
        // Ids 0x01 to 0x09 map to specific types; any other id, including 0x00 from enumerate and
        // 0xFF from access, falls through to OUTPUT.
        switch (mId)
        {
            case 0x01:
                return ReaderActionType.ARM;
            case 0x02:
                return ReaderActionType.DISARM;
            case 0x03:
                return ReaderActionType.MODE1;
            case 0x04:
                return ReaderActionType.MODE2;
            case 0x05:
                return ReaderActionType.SCHEDULE;
            case 0x06:
                return ReaderActionType.ARM_MODE1;
            case 0x07:
                return ReaderActionType.ARM_MODE2;
            case 0x08:
                return ReaderActionType.DISARM_MODE1;
            case 0x09:
                return ReaderActionType.DISARM_MODE2;
            default:
                return ReaderActionType.OUTPUT;
        }
    }

    @FunctionalInterface
    interface ChallengeByteProvider
    {
        @NonNull
        byte[] getBytes();
    }

    @FunctionalInterface
    interface RequestByteProvider
    {
        byte[] getBytes(@NonNull FidoCredential credential);
    }
}
