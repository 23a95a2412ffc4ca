package com.dorrotro.android.client.asm.api.uaf.json;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * ASM request message of the UAF ASM API (ASMRequest dictionary).
 */
public class ASMRequest {

    public enum RequestType {
        GetInfo,
        Register,
        Authenticate,
        Deregister,
        GetRegistrations,
        OpenSettings
    }

    @Expose
    public RequestType requestType;

    @Expose
    public Version asmVersion;

    @Expose
    public short authenticatorIndex;

    @Expose
    public JsonObject args;

    @Expose
    public List<Extension> exts = new ArrayList<>();
}
