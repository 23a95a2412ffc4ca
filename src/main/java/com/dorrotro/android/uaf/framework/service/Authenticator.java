package com.dorrotro.android.uaf.framework.service;

import android.app.Activity;

import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.dorrotro.android.client.asm.api.uaf.json.Version;
import com.dorrotro.android.client.commlib.ICommunicationClient;

/**
 * An authenticator offered by an ASM: its GetInfo data and the ASM that serves it.
 */
public class Authenticator {
    public AuthenticatorInfo mAuthnrInfo;

    private final ICommunicationClient mAsmClient;
    private final String mAsmModule;

    /**
     * The ASM version used for requests to this authenticator; set once the request version is
     * chosen.
     */
    private Version mVersion;

    public Authenticator(AuthenticatorInfo authnrInfo, ICommunicationClient asmClient, String asmModule) {
        mAuthnrInfo = authnrInfo;
        mAsmClient = asmClient;
        mAsmModule = asmModule;
    }

    public AuthenticatorInfo getAuthnrInfo() {
        return mAuthnrInfo;
    }

    public void setVersion(Version version) {
        mVersion = version;
    }

    public Version getVersion() {
        return mVersion;
    }

    /**
     * The ASM module, the authenticator index in that ASM and the AAID, for example
     * "com.example,com.example.AsmActivity/0/4e4e#4006".
     */
    public String getId() {
        return mAsmModule + "/" + mAuthnrInfo.authenticatorIndex + "/" + mAuthnrInfo.aaid;
    }

    /**
     * Sends an ASM request JSON to this authenticator's ASM and returns the ASM response JSON,
     * or null when the ASM gave none.
     */
    public String sendAsmRequest(String request, Activity callerActivity) {
        return AuthenticatorManager.sendAsmRequest(mAsmClient, mAsmModule, request, callerActivity);
    }
}
