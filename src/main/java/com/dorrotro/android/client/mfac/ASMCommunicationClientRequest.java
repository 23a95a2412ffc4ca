/*
 * Pairs the request string with the caller activity in two public fields that the constructor sets
 * directly, without checks.
 */
package com.dorrotro.android.client.mfac;

import android.app.Activity;

/**
 * A request from the FIDO client to an ASM: the ASM request JSON and the activity of the caller,
 * which the ASM may use to show its screens.
 */
public class ASMCommunicationClientRequest {
    public String sRequest;
    public Activity callerActivityContext;

    public ASMCommunicationClientRequest(String request, Activity callerActivity) {
        sRequest = request;
        callerActivityContext = callerActivity;
    }
}
