package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

import org.json.JSONArray;

import rx.Completable;
import rx.Observable;

/**
 * Registers and authenticates the credentials' FIDO keys.
 */
interface FidoService {
    /**
     * Answers a FIDO UAF registration request with a new key.
     *
     * @param registrationRequests the requests as the server sent them
     * @param facilityId           the site the credential is registered with
     * @param appName              the name shown to the user
     * @return the registration response, as JSON text
     */
    @NonNull
    Observable<String> register(@NonNull JSONArray registrationRequests, int facilityId, @NonNull String appName);

    /**
     * Removes the keys that a FIDO UAF deregistration request names.
     */
    @NonNull
    Completable deregister(@NonNull JSONArray deregistrationRequests);

    /**
     * Answers a FIDO UAF authentication request.
     *
     * @param authenticateRequests the requests as the server sent them
     * @param facilityId           the site whose credential authenticates
     * @param appName              the name shown to the user
     * @return the authentication response, as JSON text
     */
    @NonNull
    Observable<String> authenticate(@NonNull JSONArray authenticateRequests, int facilityId, @NonNull String appName);

    /**
     * True when at least one credential is registered on this device.
     */
    boolean hasRegisteredCredentials();
}
