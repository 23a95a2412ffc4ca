package com.dorrotro.android.client.appsdk;

/**
 * The FIDO client's answer.
 */
public class FidoOut {
    public ResultType fidoStatus;
    /** The response protocol message (for UAF, the JSON array of responses), or null. */
    public String fidoResponse;
    /** The client's discovery data as JSON, for a DISCOVER request. */
    public String discoveryData;
}
