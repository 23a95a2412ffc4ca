package com.dorrotro.android.client.appsdk.jsonapi;

import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.asm.api.uaf.json.Version;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A protocol the SDK offers the server. protocolVersion names it as the server names it in its
 * messages: the protocol type in lower case, "_" and the version, for example "uaf_1.0". It may
 * list several versions separated by commas, for example "uaf_1.0,uaf_1.1".
 */
public class Protocol {
    @Expose
    public String protocolVersion;
    @Expose
    public DiscoveryInfo discoveryInfo;

    public Protocol(ProtocolType type, String version) {
        protocolVersion = prefix(type) + version;
    }

    /**
     * Offers the UAF versions the client supports: all of them when the server may choose among
     * several protocols (multiProtocolSupport), otherwise only the lowest one.
     */
    public Protocol(boolean multiProtocol, ProtocolType type, DiscoveryInfo discoveryInfo) {
        this.discoveryInfo = discoveryInfo;
        final List<Version> versions = new ArrayList<>(discoveryInfo.supportedUAFVersions);
        Collections.sort(versions);
        if (!multiProtocol) {
            versions.subList(1, versions.size()).clear();
        }
        final StringBuilder builder = new StringBuilder();
        for (Version version : versions) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(prefix(type)).append(version.toString());
        }
        protocolVersion = builder.toString();
    }

    private static String prefix(ProtocolType type) {
        return type.name().toLowerCase(Locale.US) + "_";
    }
}
