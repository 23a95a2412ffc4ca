/*
 * Holds the header shared by the request and response messages and checks its shape. isValid
 * requires a valid protocol version and an operation, caps the lengths of appID and serverData,
 * and requires every extension to be valid.
 */
package com.garletra.uaf.ver0100.types;

import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.asm.api.uaf.json.Extension;
import com.dorrotro.android.client.asm.api.uaf.json.Version;

import java.util.List;

/**
 * UAF operation header: protocol version, operation, AppID, server data and extensions.
 */
public class OperationHeader {
    public enum OperationType {
        Reg, Auth, Dereg
    }

    @Expose
    public Version upv;
    @Expose
    public OperationType op;
    @Expose
    public String appID;
    @Expose
    public String serverData;
    @Expose
    public List<Extension> exts;

    public void setOp(OperationType op) {
        this.op = op;
    }

    /**
     * upv and op are required. appID may hold at most 512 characters and serverData at most 1536;
     * every extension must be valid.
     */
    public boolean isValid() {
        if (upv == null || !upv.isValid() || op == null) {
            return false;
        }
        // A null appID passes; length counts UTF-16 chars, so 512 chars passes and 513 fails.
        if (appID != null && appID.length() > 512) {
            return false;
        }
        if (serverData != null && serverData.length() > 1536) {
            return false;
        }
        // A null exts list passes, but a null entry inside the list fails.
        if (exts != null) {
            for (Extension ext : exts) {
                if (ext == null || !ext.isValid()) {
                    return false;
                }
            }
        }
        return true;
    }
}
