/*
 * Read-only view of one registered credential, as the credential store builds it from a database
 * row plus its shared-credential rows.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

import java.net.URI;
import java.util.Date;
import java.util.List;

/**
 * A credential registered on this device.
 */
public interface MobileCredential
{
    /**
     * @return The identifier of the credential, Base64 encoded
     */
    @NonNull
    String getId();

    /**
     * @return The name of the site the credential belongs to; empty if the site has no name
     */
    @NonNull
    String getFacilityName();

    /**
     * The numeric site identifier; the NFC service matches it against the four-byte little-endian
     * site field a reader sends.
     */
    int getFacilityId();

    /**
     * Held to the second, as parsed from the cloud's registration response.
     */
    @NonNull
    Date getRegisteredDate();

    /**
     * True when the credential is a second factor of another credential.
     */
    boolean isSecondFactor();

    /**
     * True when the site has revoked the credential.
     */
    boolean isRevoked();

    /**
     * @return The other sites the credential is shared with
     */
    @NonNull
    List<SharedCredential> getSharedCredentials();

    /**
     * @return The cloud session of the credential
     */
    @NonNull
    URI getSessionUri();
}
