/*
 * Immutable value naming one Salto key: the credential holding it, the Salto server's UUID, and an
 * optional site name and expiry. A null name or expiry is stored and returned unchanged. Instances
 * are created only inside the package, and SaltoUpdateListener reports them in lists.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Date;
import java.util.UUID;

/**
 * Identifies a Salto key a credential holds for one Salto server.
 */
public class SaltoKeyIdentifier
{
    @NonNull
    private final String mCredentialId;
    @NonNull
    private final UUID mSaltoServerId;
    @Nullable
    private final String mName;
    @Nullable
    private final Date mExpiryTime;

    SaltoKeyIdentifier(@NonNull String credentialId, @NonNull UUID saltoServerId, @Nullable String name, @Nullable Date expiryTime)
    {
        mCredentialId = credentialId;
        mSaltoServerId = saltoServerId;
        mName = name;
        mExpiryTime = expiryTime;
    }

    /**
     * @return The identifier of the mobile credential holding the key, see {@link MobileCredential#getId()}
     */
    @NonNull
    public String getCredentialId()
    {
        return mCredentialId;
    }

    @NonNull
    public UUID getSaltoServerId()
    {
        return mSaltoServerId;
    }

    /**
     * @return The name of the site of the Salto server
     */
    @Nullable
    public String getName()
    {
        return mName;
    }

    /**
     * May be null, as the constructor accepts a null expiry.
     */
    @Nullable
    public Date getExpiryTime()
    {
        return mExpiryTime;
    }
}
