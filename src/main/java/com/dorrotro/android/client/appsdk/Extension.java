/*
 * Holds one extension's id, data and mandatory flag as Gson-exposed public fields, read through
 * the IExtension getters.
 */
package com.dorrotro.android.client.appsdk;

import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.extension.IExtension;

/**
 * Container for a single extension.
 */
public class Extension implements IExtension {
    @Expose
    public String id;
    @Expose
    public String data;
    /**
     * Gson writes this field under its own name, fail_if_unknown, as the JSON key.
     */
    @Expose
    public boolean fail_if_unknown;

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getData() {
        return this.data;
    }

    @Override
    public boolean isFailIfUnknown() {
        return this.fail_if_unknown;
    }
}
