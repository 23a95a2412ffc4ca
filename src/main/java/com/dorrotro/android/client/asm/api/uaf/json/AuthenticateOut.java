package com.dorrotro.android.client.asm.api.uaf.json;

import com.google.gson.annotations.Expose;

/**
 * Response data of the ASM Authenticate request (AuthenticateOut dictionary).
 */
public class AuthenticateOut {

    @Expose
    public String assertion;

    @Expose
    public String assertionScheme;
}
