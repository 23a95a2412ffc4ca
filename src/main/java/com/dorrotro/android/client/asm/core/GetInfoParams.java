/*
 * Immutable holder for a transaction text and a custom UI JSON string; the no-argument constructor
 * leaves both null.
 */
package com.dorrotro.android.client.asm.core;

public class GetInfoParams {
    private String transText;
    private String customUIJson;

    public GetInfoParams() {
        this.customUIJson = null;
        this.transText = null;
    }

    public GetInfoParams(String transText, String customUIJson) {
        this.transText = transText;
        this.customUIJson = customUIJson;
    }

    public String getTransText() {
        return transText;
    }

    public String getCustomUIJson() {
        return customUIJson;
    }
}
