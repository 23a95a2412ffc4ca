/*
 * Describes which authenticators a policy matches and checks that the combination of fields is
 * allowed. Naming AAIDs excludes the capability fields, while leaving AAIDs out requires both the
 * algorithm list and the assertion-scheme list. Any listed attestation types, extensions and key
 * IDs must each be present and well formed.
 */
package com.garletra.uaf.ver0100.types;

import com.garletra.uaf.ver0100.message.Validator;
import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.asm.api.uaf.json.Extension;

import java.util.List;

public class MatchCriteria {
    @Expose
    public List<String> aaid;

    public List<Extension> exts;

    @Expose
    public List<String> vendorID;
    @Expose
    public Long userVerification;
    @Expose
    public Short keyProtection;
    @Expose
    public Short matcherProtection;
    @Expose
    public Short tcDisplay;
    @Expose
    public List<Short> authenticationAlgorithms;
    @Expose
    public List<String> assertionSchemes;
    @Expose
    public Long attachmentHint;
    @Expose
    public Short authenticatorVersion;
    @Expose
    public List<Short> attestationTypes;
    @Expose
    public List<String> keyIDs;

    public boolean isValid() {
        // When aaid is set, keyIDs, attachmentHint, authenticatorVersion and exts may still
        // appear; any of the other fields listed here makes the criteria invalid.
        if (aaid != null &&
                (vendorID != null ||
                        userVerification != null ||
                        keyProtection != null ||
                        matcherProtection != null ||
                        tcDisplay != null ||
                        authenticationAlgorithms != null ||
                        assertionSchemes != null ||
                        attestationTypes != null))
            return false;

        if (aaid == null && (authenticationAlgorithms == null || assertionSchemes == null))
            return false;

        if (attestationTypes != null) {
            for (Short attestationType : attestationTypes) {
                if (attestationType == null)
                    return false;
            }
        }

        if (exts != null) {
            for (Extension ext : exts) {
                if (ext == null || !ext.isValid())
                    return false;
            }
        }

        // A null or empty list passes. Each listed key ID must be non-empty base64url that decodes
        // to 32 to 2048 bytes. The null test comes first because the base64 check requires a
        // non-null string.
        if (keyIDs != null && !keyIDs.isEmpty()) {
            for (String keyID : keyIDs) {
                if (keyID == null || keyID.isEmpty() || !Validator.isValidBase64Format(keyID, 32, 2048))
                    return false;
            }
        }

        return true;
    }
}
