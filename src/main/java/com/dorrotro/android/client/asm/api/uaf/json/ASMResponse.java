package com.dorrotro.android.client.asm.api.uaf.json;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.utils.Outcome;

import java.util.ArrayList;
import java.util.List;

/**
 * ASM response message of the UAF ASM API (ASMResponse dictionary). statusCode holds the UAF ASM
 * status code.
 */
public class ASMResponse {

    @Expose
    public short statusCode;

    @Expose
    public JsonObject responseData;

    @Expose
    public List<Extension> exts = new ArrayList<>();

    public void setOutcome(Outcome outcome) {
        statusCode = outcome.getUafAsmStatusCode();
    }

    public Outcome getOutcome() {
        return Outcome.fromAsmStatusCode(statusCode);
    }
}
