package com.dorrotro.android.client.asm.api.uaf.json;

import com.google.gson.annotations.Expose;

/**
 * Response data of the ASM Register request (RegisterOut dictionary).
 */
public class RegisterOut {

    @Expose
    public String assertion;

    @Expose
    public String assertionScheme;
}
