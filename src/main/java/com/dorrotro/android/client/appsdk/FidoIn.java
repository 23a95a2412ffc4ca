package com.dorrotro.android.client.appsdk;

import android.app.Activity;

import com.dorrotro.android.client.extension.IExtensionList;

import java.util.Map;

/**
 * A request for the FIDO client.
 */
public class FidoIn {
    /** The client intent type: "DISCOVER", "CHECK_POLICY" or "UAF_OPERATION". */
    public String uafIntent;
    /** The protocol message from the server (for UAF, the JSON array of requests). */
    public String fidoRequest;
    /** The relying party's origin, for a web caller. */
    public String origin;
    /** The activity the client's screens start from. */
    public Activity callerActivity;
    /** Extensions added to every request's header. */
    public IExtensionList extensions;
    /** TLS channel binding data (serverEndPoint, tlsServerCertificate, tlsUnique, cid_pubkey). */
    public Map<String, String> channelBindings;
    public boolean checkPolicyOnly;
    /** The request came from another device or app and is being relayed. */
    public boolean remote;
}
