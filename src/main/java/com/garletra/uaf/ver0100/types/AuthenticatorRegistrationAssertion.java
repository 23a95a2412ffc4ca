/*
 * Plain Gson data holder for one registration assertion, with no validation of its own; the PNG
 * characteristics and extension lists stay null unless they are set or present in the parsed JSON.
 */
package com.garletra.uaf.ver0100.types;

import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.asm.api.uaf.json.DisplayPNGCharacteristicsDescriptor;
import com.dorrotro.android.client.asm.api.uaf.json.Extension;

import java.util.List;

/**
 * One authenticator's registration assertion in a registration response.
 */
public class AuthenticatorRegistrationAssertion {
    @Expose
    public String assertionScheme;
    @Expose
    public String assertion;
    @Expose
    public List<DisplayPNGCharacteristicsDescriptor> tcDisplayPNGCharacteristics;
    @Expose
    public List<Extension> exts;
}
