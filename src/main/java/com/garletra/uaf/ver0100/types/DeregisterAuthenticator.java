/*
 * Plain Gson data holder for an AAID and key ID pair; neither field is validated here.
 */
package com.garletra.uaf.ver0100.types;

import com.google.gson.annotations.Expose;

/**
 * One authenticator key to deregister. An empty keyID stands for every key of the AAID, and an
 * empty aaid with an empty keyID for every key of the AppID.
 */
public class DeregisterAuthenticator {
    @Expose
    public String aaid;
    @Expose
    public String keyID;
}
