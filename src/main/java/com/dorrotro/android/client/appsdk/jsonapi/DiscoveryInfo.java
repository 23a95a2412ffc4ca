package com.dorrotro.android.client.appsdk.jsonapi;

import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.asm.api.uaf.json.DisplayPNGCharacteristicsDescriptor;
import com.dorrotro.android.client.asm.api.uaf.json.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * The UAF client's discovery data (the DiscoveryData dictionary of the FIDO UAF Application API),
 * as the client returns it for DISCOVER and as it is passed on to the server.
 */
public class DiscoveryInfo {

    /**
     * An available authenticator (the spec's Authenticator dictionary).
     */
    public static class Authenticator {
        @Expose
        public String title;
        @Expose
        public String aaid;
        @Expose
        public String description;
        @Expose
        public List<Version> supportedUAFVersions;
        @Expose
        public String assertionScheme;
        @Expose
        public short authenticationAlgorithm;
        @Expose
        public List<Short> attestationTypes;
        @Expose
        public long userVerification;
        @Expose
        public short keyProtection;
        @Expose
        public short matcherProtection;
        @Expose
        public long attachmentHint;
        @Expose
        public boolean isSecondFactorOnly;
        @Expose
        public short tcDisplay;
        @Expose
        public String tcDisplayContentType;
        @Expose
        public List<DisplayPNGCharacteristicsDescriptor> tcDisplayPNGCharacteristics;
        @Expose
        public String icon;
        @Expose
        public List<String> supportedExtensionIDs;
    }

    @Expose
    public List<Version> supportedUAFVersions = new ArrayList<>();
    @Expose
    public String clientVendor;
    @Expose
    public Version clientVersion;
    @Expose
    public List<Authenticator> availableAuthenticators = new ArrayList<>();
}
