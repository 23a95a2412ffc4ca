/*
 * Gson data holder for one trusted-facet entry; isValid checks only the version, so ids is never
 * inspected and may be null or empty.
 */
package com.garletra.uaf.ver0100.types;

import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.asm.api.uaf.json.Version;

/**
 * One entry of a trusted facet list: the protocol version and the facet IDs trusted for it.
 */
public class TrustedFacets {
    @Expose
    public Version version;
    @Expose
    public String[] ids;

    /**
     * The version is required; ids may be absent.
     */
    public boolean isValid() {
        return version != null && version.isValid();
    }
}
