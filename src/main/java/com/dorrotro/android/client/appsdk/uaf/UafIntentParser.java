package com.dorrotro.android.client.appsdk.uaf;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.dorrotro.android.client.appsdk.FidoOut;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;

import org.fidoalliance.uaf.client.UAFMessage;

/**
 * Reads a FIDO UAF client's result intent (DISCOVER_RESULT, CHECK_POLICY_RESULT or
 * UAF_OPERATION_RESULT): the "errorCode" extra (a UAF client ErrorCode), the "discoveryData"
 * extra and the UAFMessage JSON in the "message" extra.
 */
public class UafIntentParser {

    private static final String TAG = UafIntentParser.class.getSimpleName();

    private static final String EXTRA_ERROR_CODE = "errorCode";
    private static final String EXTRA_DISCOVERY_DATA = "discoveryData";
    private static final String EXTRA_MESSAGE = "message";

    /**
     * A null intent, or one without an error code, gives FAILURE. fidoResponse is the UAF
     * protocol message of the result.
     */
    public static FidoOut parseUafResponseIntent(Intent intent) {
        final FidoOut out = new FidoOut();
        out.fidoStatus = ResultType.FAILURE;

        final Bundle extras = (intent != null) ? intent.getExtras() : null;
        if (extras == null) {
            Logger.e(TAG, "No UAF response");
            return out;
        }

        final Object errorCode = extras.get(EXTRA_ERROR_CODE);
        if (errorCode instanceof Number) {
            final Outcome outcome = Outcome.fromCalErrorCode(((Number) errorCode).intValue());
            Logger.i(TAG, "UAF response " + extras.getString("UAFIntentType") + ", errorCode " + errorCode + " (" + outcome + ")");
            out.fidoStatus = ResultType.fromOutcome(outcome);
        } else {
            Logger.e(TAG, "UAF response without errorCode");
        }

        out.discoveryData = extras.getString(EXTRA_DISCOVERY_DATA);

        final String message = extras.getString(EXTRA_MESSAGE);
        if (message != null) {
            try {
                final UAFMessage uafMessage = new Gson().fromJson(message, UAFMessage.class);
                if (uafMessage != null) {
                    out.fidoResponse = uafMessage.uafProtocolMessage;
                }
            } catch (JsonParseException e) {
                Logger.e(TAG, "Invalid UAFMessage in UAF response", e);
                out.fidoStatus = ResultType.PROTOCOL_ERROR;
            }
        }
        return out;
    }
}
