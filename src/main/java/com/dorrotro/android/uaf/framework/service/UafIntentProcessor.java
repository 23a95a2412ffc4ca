package com.dorrotro.android.uaf.framework.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;

import com.garletra.android.framework.service.Mfac;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;

import org.fidoalliance.intent.api.UAFIntentType;
import org.fidoalliance.uaf.client.UAFMessage;

/**
 * Answers a FIDO UAF client intent (DISCOVER, CHECK_POLICY or UAF_OPERATION) with the matching
 * result intent. It serves the client activity, the client service and callers in this process.
 */
public class UafIntentProcessor {
    private static final String TAG = UafIntentProcessor.class.getSimpleName();

    private static final String EXTRA_UAF_INTENT_TYPE = "UAFIntentType";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_ORIGIN = "origin";
    private static final String EXTRA_CHANNEL_BINDINGS = "channelBindings";
    private static final String EXTRA_DISCOVERY_DATA = "discoveryData";
    private static final String EXTRA_COMPONENT_NAME = "componentName";
    private static final String EXTRA_ERROR_CODE = "errorCode";

    /**
     * @param intent  the FIDO intent with the UAFIntentType, message, origin and channelBindings
     *                extras
     * @param context the client activity, the client service's context, or the calling
     *                activity of this process
     * @param isLocal true when the request comes from this process, whose facet is trusted
     * @return the result intent with UAFIntentType, componentName and errorCode, and
     * discoveryData or message where the result has them
     */
    public Intent processIntent(Intent intent, Context context, boolean isLocal) {
        Mfac.Instance().setContext(context);
        Activity activity = context instanceof Activity ? (Activity) context : null;
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();

        Intent result = new Intent();
        result.putExtra(EXTRA_COMPONENT_NAME, new ComponentName(context, MfacIntentActivity.class).flattenToString());

        UAFIntentType intentType = null;
        try {
            intentType = UAFIntentType.valueOf(intent.getStringExtra(EXTRA_UAF_INTENT_TYPE));
        } catch (IllegalArgumentException | NullPointerException e) {
            Logger.e(TAG, "Unknown UAFIntentType: " + intent.getStringExtra(EXTRA_UAF_INTENT_TYPE));
        }
        Logger.i(TAG, "Processing " + intentType + (isLocal ? " from this app" : ""));

        Outcome outcome;
        if (intentType == UAFIntentType.DISCOVER) {
            DiscoveryData discoveryData = new UafProcessor().getDiscoveryData(activity);
            result.putExtra(EXTRA_UAF_INTENT_TYPE, UAFIntentType.DISCOVER_RESULT.name());
            result.putExtra(EXTRA_DISCOVERY_DATA, gson.toJson(discoveryData));
            outcome = Outcome.SUCCESS;
        } else if (intentType == UAFIntentType.CHECK_POLICY || intentType == UAFIntentType.UAF_OPERATION) {
            boolean checkPolicy = intentType == UAFIntentType.CHECK_POLICY;
            result.putExtra(EXTRA_UAF_INTENT_TYPE, checkPolicy ? UAFIntentType.CHECK_POLICY_RESULT.name() : UAFIntentType.UAF_OPERATION_RESULT.name());

            UAFMessage uafMessage = null;
            try {
                uafMessage = gson.fromJson(intent.getStringExtra(EXTRA_MESSAGE), UAFMessage.class);
            } catch (JsonParseException e) {
                Logger.e(TAG, "Invalid UAFMessage", e);
            }
            if (uafMessage == null || uafMessage.uafProtocolMessage == null) {
                outcome = Outcome.PROTOCOL_ERROR;
            } else {
                UafProcessor.UafRequestTask task = new UafProcessor.UafRequestTask(
                        uafMessage.uafProtocolMessage,
                        intent.getStringExtra(EXTRA_CHANNEL_BINDINGS),
                        intent.getStringExtra(EXTRA_ORIGIN),
                        getCallerPackageName(context, activity, isLocal),
                        Binder.getCallingPid(),
                        Binder.getCallingUid(),
                        context,
                        uafMessage.additionalData,
                        checkPolicy,
                        activity,
                        isLocal);
                Logger.i(TAG, "Request " + task);

                UafProcessor.UafResponseTask response = new UafProcessor().processUafRequest(task);
                Logger.i(TAG, "Response " + response);
                outcome = response.returnCode;
                if (checkPolicy) {
                    if (outcome == Outcome.SUCCESS && response.uafResponseMessage != null
                            && isEmptyArray(response.uafResponseMessage.uafProtocolMessage)) {
                        outcome = Outcome.NO_MATCH;
                    }
                } else if (response.uafResponseMessage != null) {
                    result.putExtra(EXTRA_MESSAGE, gson.toJson(response.uafResponseMessage));
                }
            }
        } else {
            outcome = Outcome.PROTOCOL_ERROR;
        }

        result.putExtra(EXTRA_ERROR_CODE, (short) outcome.getCalErrorCode());
        return result;
    }

    /**
     * This app for local requests, otherwise the activity's caller or the binder caller's
     * package.
     */
    private static String getCallerPackageName(Context context, Activity activity, boolean isLocal) {
        if (isLocal) {
            return context.getPackageName();
        }
        if (activity != null) {
            return activity.getCallingPackage();
        }
        return context.getPackageManager().getNameForUid(Binder.getCallingUid());
    }

    /**
     * A check-policy run that found no authenticator for any message answers with an empty
     * array.
     */
    private static boolean isEmptyArray(String uafProtocolMessage) {
        try {
            JsonElement messages = new JsonParser().parse(uafProtocolMessage);
            return messages.isJsonArray() && messages.getAsJsonArray().size() == 0;
        } catch (JsonParseException e) {
            return false;
        }
    }
}
