package com.dorrotro.android.client.asm.api.uaf.json;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * AuthenticatorInfo dictionary of the UAF ASM API, as returned by GetInfo.
 */
public class AuthenticatorInfo {

    @Expose
    public short authenticatorIndex;

    @Expose
    public List<Version> asmVersions;

    @Expose
    public boolean isUserEnrolled;

    @Expose
    public boolean hasSettings;

    @Expose
    public String aaid;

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
    public boolean isRoamingAuthenticator;

    @Expose
    public List<String> supportedExtensionIDs;

    @Expose
    public short tcDisplay;

    @Expose
    public String tcDisplayContentType;

    @Expose
    public List<DisplayPNGCharacteristicsDescriptor> tcDisplayPNGCharacteristics;

    @Expose
    public String title;

    @Expose
    public String description;

    @Expose
    public String icon;

    /**
     * A copy of the fields; the lists are shared with this object.
     */
    public AuthenticatorInfo shallowCopy() {
        AuthenticatorInfo copy = new AuthenticatorInfo();
        copy.authenticatorIndex = authenticatorIndex;
        copy.asmVersions = asmVersions;
        copy.isUserEnrolled = isUserEnrolled;
        copy.hasSettings = hasSettings;
        copy.aaid = aaid;
        copy.assertionScheme = assertionScheme;
        copy.authenticationAlgorithm = authenticationAlgorithm;
        copy.attestationTypes = attestationTypes;
        copy.userVerification = userVerification;
        copy.keyProtection = keyProtection;
        copy.matcherProtection = matcherProtection;
        copy.attachmentHint = attachmentHint;
        copy.isSecondFactorOnly = isSecondFactorOnly;
        copy.isRoamingAuthenticator = isRoamingAuthenticator;
        copy.supportedExtensionIDs = supportedExtensionIDs;
        copy.tcDisplay = tcDisplay;
        copy.tcDisplayContentType = tcDisplayContentType;
        copy.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
        copy.title = title;
        copy.description = description;
        copy.icon = icon;
        return copy;
    }

    @Override
    public String toString() {
        return "aaid=" + aaid + ", index=" + authenticatorIndex + ", asmVersions=" + asmVersions
                + ", scheme=" + assertionScheme + ", alg=" + authenticationAlgorithm
                + ", userVerification=" + userVerification + ", keyProtection=" + keyProtection
                + ", isUserEnrolled=" + isUserEnrolled;
    }
}
