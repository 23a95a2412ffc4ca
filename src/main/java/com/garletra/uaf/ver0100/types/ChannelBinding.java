/*
 * Plain Gson data holder with no validation; by default Gson leaves any null field out of its
 * output.
 */
package com.garletra.uaf.ver0100.types;

import com.google.gson.annotations.Expose;

/**
 * TLS channel binding data the caller observed; every member is optional.
 */
public class ChannelBinding {
    @Expose
    public String serverEndPoint;
    @Expose
    public String tlsServerCertificate;
    @Expose
    public String tlsUnique;
    @Expose
    public String cid_pubkey;
}
