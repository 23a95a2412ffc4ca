/*
 * UAF extension with an id, data and a fail-if-unknown flag, read through the IExtension getters.
 */
package com.dorrotro.android.client.asm.api.uaf.json;

import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.extension.IExtension;

/**
 * This class describes the UAF Extension
 */
public class Extension implements IExtension {

    @Expose
    public String id;

    @Expose
    public String data;
    
    @Expose
    public boolean fail_if_unknown;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getData() {
        return data;
    }

    @Override
    public boolean isFailIfUnknown() {
        return fail_if_unknown;
    }

    public boolean isValid() {
        // Valid means id and data are non-null and id has 1 to 32 characters; empty data passes,
        // e.g. id "x" with data "".
        return (id != null && data != null && !id.isEmpty() && id.length() <= 32);
    }
}
