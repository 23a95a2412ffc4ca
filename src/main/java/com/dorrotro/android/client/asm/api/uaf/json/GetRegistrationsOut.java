package com.dorrotro.android.client.asm.api.uaf.json;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Response data of the ASM GetRegistrations request (GetRegistrationsOut dictionary).
 */
public class GetRegistrationsOut {

    @Expose
    public List<AppRegistration> appRegs;

    /**
     * AppRegistration dictionary: the key IDs registered for one AppID.
     */
    public static class AppRegistration {

        @Expose
        public String appID;

        @Expose
        public List<String> keyIDs = new ArrayList<>();

        public AppRegistration(String appID, String keyID) {
            this.appID = appID;
            this.keyIDs.add(keyID);
        }
    }
}
