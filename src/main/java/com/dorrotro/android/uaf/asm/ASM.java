/*
 * Routes JSON ASM requests to a list of authenticators. process parses the message with Gson, and
 * getResponse either answers GetInfo from every authenticator or picks one by index, checks its
 * ASM version and calls the matching operation. Any exception becomes a FAILURE outcome, and the
 * response is serialized back to JSON. Authenticators must be registered with addAuthenticator
 * before requests arrive, and their list position is the index clients use.
 */
package com.dorrotro.android.uaf.asm;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.api.uaf.IUafAsmApi;
import com.dorrotro.android.client.asm.api.uaf.json.ASMRequest;
import com.dorrotro.android.client.asm.api.uaf.json.ASMResponse;
import com.dorrotro.android.client.asm.api.uaf.json.AuthenticateIn;
import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.dorrotro.android.client.asm.api.uaf.json.DeregisterIn;
import com.dorrotro.android.client.asm.api.uaf.json.GetInfoOut;
import com.dorrotro.android.client.asm.api.uaf.json.RegisterIn;
import com.dorrotro.android.client.asm.core.uaf.AuthenticatorCore;
import com.dorrotro.android.client.utils.JsonObjectAdapter;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;

import java.util.ArrayList;
import java.util.List;

public class ASM implements IUafAsmApi {
    private static final String TAG = "ASM";

    private Context mContext;
    private Gson mGson;
    /**
     * Insertion order fixes each authenticator's authenticatorIndex, so reordering or removing
     * entries changes the indices callers hold.
     */
    private List<AuthenticatorCore> mAuthenticators;

    public ASM(Context context){
        mAuthenticators = new ArrayList<>();
        mGson = JsonObjectAdapter.GsonBuilder().create();

        mContext = context;
    }

    private ASMResponse getInfo() {
        GetInfoOut res = new GetInfoOut();
        ASMResponse respMsg = new ASMResponse();

        // Skip authenticators that are disconnected
        for (int idx = 0; idx < mAuthenticators.size(); idx++) {
            try {
                AuthenticatorInfo authenticatorInfo = mAuthenticators.get(idx).getInfo().shallowCopy();

                // The index is the list position, not the count of reported entries, so a skipped
                // authenticator leaves a gap. If entry 1 is disconnected, the reported indices are
                // 0 and 2, which still match getAuthenticator.
                authenticatorInfo.authenticatorIndex = (short)idx; // setting the authenticator index

                res.Authenticators.add(authenticatorInfo);
            } catch (AsmException ase) {
                if (ase.error().equals(Outcome.AUTHENTICATOR_DISCONNECTED)) {
                    Logger.w(TAG, "Authenticator is disconnected, skip adding into the list", ase);
                } else {
                    // Any other AsmException aborts the whole GetInfo, and process then reports
                    // FAILURE.
                    throw ase;
                }
            }
        }

        respMsg.responseData = (JsonObject) mGson.toJsonTree(res);
        respMsg.setOutcome(Outcome.SUCCESS);

        return respMsg;
    }

    private AuthenticatorCore getAuthenticator(short authenticatorIndex) {
        // An out-of-range or negative index throws inside List.get and is turned into an
        // AsmException with FAILURE.
        try {
            return mAuthenticators.get(authenticatorIndex);
        } catch(Exception e) {
            throw new AsmException(Outcome.FAILURE, "Incorrect authenticatorIndex");
        }
    }

    public void addAuthenticator(AuthenticatorCore authenticator) {
        this.mAuthenticators.add(authenticator);
    }

    @Override
    public String process(String message, Activity activity, String origin) {
        Logger.d(TAG, "AUTHENTICATOR_JSON_MSG_REQUEST: " + message);
        // Created before parsing so a failed request still has a response object to mark with
        // FAILURE.
        ASMResponse asmResponse = new ASMResponse();
        try {
            ASMRequest request = mGson.fromJson(message, ASMRequest.class);
            asmResponse = this.getResponse(request, activity, origin);
        } catch (Exception e) {
            Logger.e(TAG, "Failure while processing ASM request", e);
            asmResponse.setOutcome(Outcome.FAILURE);
        }

        String responseAsJson = encodeRespToJson(asmResponse);
        Logger.d(TAG, "AUTHENTICATOR_JSON_MSG_RESPONSE: " + responseAsJson);
        return responseAsJson;
    }

    private String encodeRespToJson(ASMResponse resp) {
        // An empty extension list is cleared to null before serialization.
        if(resp.exts != null && resp.exts.isEmpty()) {
            resp.exts = null;
        }

        return mGson.toJson(resp);
    }

    /**
     * The parameter named context receives the origin string passed to process.
     */
    private ASMResponse getResponse(ASMRequest asmRequest, Activity activity, String context) {
        ASMResponse resp;
        ASMRequest.RequestType reqType = asmRequest.requestType;

        // GetInfo is answered before the index lookup, so it needs neither a valid
        // authenticatorIndex nor an asmVersion.
        if (reqType == ASMRequest.RequestType.GetInfo) {
            return getInfo();
        }

        AuthenticatorCore authenticator = getAuthenticator(asmRequest.authenticatorIndex);

        // A missing asmVersion, or one the chosen authenticator lacks, leads to the NOT_SUPPORTED
        // exception below.
        if (asmRequest.asmVersion != null && authenticator.hasAsmVersion(asmRequest.asmVersion)) {
            switch (reqType) {
                case Register:
                    // args is deserialized into the input type for each request, while exts is
                    // passed on unparsed; Deregister gets no activity, and GetRegistrations and
                    // OpenSettings ignore args.
                    resp = authenticator.register(mGson.fromJson(asmRequest.args, RegisterIn.class), asmRequest.exts, activity, context);
                    break;

                case Authenticate:
                    resp = authenticator.authenticate(mGson.fromJson(asmRequest.args, AuthenticateIn.class), asmRequest.exts, activity, context);
                    break;

                case Deregister:
                    resp = authenticator.deregister(mGson.fromJson(asmRequest.args, DeregisterIn.class), asmRequest.exts,  context);
                    break;

                case GetRegistrations:
                    resp = authenticator.getRegistrations(context);
                    break;

                case OpenSettings:
                    resp = authenticator.openSettings();
                    break;

                default:
                    throw new AsmException(Outcome.FAILURE, "Unknown command");
            }
        } else {
            throw new AsmException(Outcome.NOT_SUPPORTED, "ASM Version " + asmRequest.asmVersion + " is not supported.");
        }

        return resp;
    }
}
