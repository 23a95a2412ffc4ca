package com.dorrotro.android.client.asm.api.uaf.json;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Arguments of the ASM Authenticate request (AuthenticateIn dictionary).
 */
public class AuthenticateIn {

    @Expose
    public String appID;

    @Expose
    public List<String> keyIDs;

    @Expose
    public String finalChallenge;

    @Expose
    public List<Transaction> transaction;

    /**
     * Transaction dictionary: content is base64url encoded.
     */
    public static class Transaction {

        @Expose
        public String contentType;

        @Expose
        public String content;

        @Expose
        public DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics;
    }
}
