/*
 * Plain Gson data holder for one signed assertion, with no validation; exts stays null unless it
 * is set or parsed.
 */
package com.garletra.uaf.ver0100.types;

import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.asm.api.uaf.json.Extension;

import java.util.List;

/**
 * One authenticator's signed assertion in an authentication response.
 */
public class AuthenticatorSignAssertion {
    @Expose
    public String assertionScheme;
    @Expose
    public String assertion;
    @Expose
    public List<Extension> exts;
}
