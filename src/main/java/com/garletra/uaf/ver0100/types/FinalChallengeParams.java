/*
 * Plain Gson data holder; channelBinding nests a ChannelBinding object, and no field is checked
 * here.
 */
package com.garletra.uaf.ver0100.types;

import com.google.gson.annotations.Expose;

/**
 * The data the authenticator signs over: its base64url JSON form is the fcParams of a response.
 */
public class FinalChallengeParams {
    @Expose
    public String appID;
    @Expose
    public String challenge;
    @Expose
    public String facetID;
    @Expose
    public ChannelBinding channelBinding;
}
