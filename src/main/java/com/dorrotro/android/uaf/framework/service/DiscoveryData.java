package com.dorrotro.android.uaf.framework.service;

import com.dorrotro.android.client.asm.api.uaf.json.DisplayPNGCharacteristicsDescriptor;
import com.dorrotro.android.client.asm.api.uaf.json.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * The FIDO UAF client's discovery data: the versions it speaks, who made it and the
 * authenticators it can use.
 */
public class DiscoveryData {

    /**
     * An available authenticator as the client reports it to relying parties.
     */
    public static class Authenticator {
        public String title;
        public String aaid;
        public String description;
        public List<Version> supportedUAFVersions = new ArrayList<>();
        public String assertionScheme;
        public short authenticationAlgorithm;
        public List<Short> attestationTypes;
        public long userVerification;
        public short keyProtection;
        public short matcherProtection;
        public long attachmentHint;
        public boolean isSecondFactorOnly;
        public short tcDisplay;
        public String tcDisplayContentType;
        public List<DisplayPNGCharacteristicsDescriptor> tcDisplayPNGCharacteristics;
        public String icon;
        public List<String> supportedExtensionIDs;
    }

    public List<Version> supportedUAFVersions = new ArrayList<>();
    public String clientVendor;
    public Version clientVersion;
    public List<Authenticator> availableAuthenticators = new ArrayList<>();
}
