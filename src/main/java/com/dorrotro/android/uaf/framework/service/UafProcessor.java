/*
 * Turns one UAF request task into a response by choosing between local and remote clients, and
 * gathers discovery data from those same clients. The request's message array is parsed once by a
 * UafVersionSelector into entries keyed by protocol version, and that selector is shared by the
 * local and remote paths so the parse is cached. Extension processing is started for every
 * supported entry before any client runs. Clients are then tried in the order of the clientOrder
 * config array, and the resulting JSON string and outcome are wrapped in a UafResponseTask. When
 * any extension manager was started, each response message is matched back to its request entry by
 * upv and finished through that entry's engine.
 */
package com.dorrotro.android.uaf.framework.service;

import android.app.Activity;
import android.content.Context;

import com.garletra.android.framework.service.Mfac;
import com.garletra.uaf.ver0100.types.OperationHeader;
import com.garletra.uaf.ver0100.types.UafException;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.dorrotro.android.client.appsdk.FidoIn;
import com.dorrotro.android.client.appsdk.FidoOut;
import com.dorrotro.android.client.appsdk.IAppSDK;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.uaf.UafAppSDKProxy;
import com.dorrotro.android.client.asm.api.uaf.json.Version;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.ConformanceTest;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fidoalliance.intent.api.UAFIntentType;
import org.fidoalliance.uaf.client.UAFMessage;

public class UafProcessor {

    /**
     * Carries one request's inputs through the processor and the version selector. Every field is
     * final except mShowWhenLocked, which defaults to false and can be changed after construction.
     */
    public static class UafRequestTask {
        public final String mUafMessage;
        public final String mChannelBindings;
        public final String mAdditionalData;
        public final String mOrigin;
        public final int mCallingPid;
        public final int mCallingUid;
        public final boolean mCheckPolicy;
        public final Activity mActivity;
        public final Context mContext;
        public final String mCallerPkgName;
        public final boolean mIsLocal;
        public boolean mShowWhenLocked = false;

        /**
         * additionalData is the eighth parameter, after context and not beside channelBindings, so
         * positional callers must follow this order rather than the field order.
         */
        public UafRequestTask(
                String uafMessage, String channelBindings, String origin, String callerPkgName,
                int callingPid, int callingUid, Context context, String additionalData,
                boolean checkPolicy, Activity activity, boolean isLocal
        ) {
            mUafMessage = uafMessage;
            mChannelBindings = channelBindings;
            mAdditionalData = additionalData;
            mOrigin = origin;
            mCallingPid = callingPid;
            mCallingUid = callingUid;
            mCheckPolicy = checkPolicy;
            mActivity = activity;
            mContext = context;
            mCallerPkgName = callerPkgName;
            mIsLocal = isLocal;
        }

        /**
         * Builds a multi-line log string that starts with CHECK_POLICY when mCheckPolicy is set.
         * It includes the channel bindings and the full request message.
         */
        public String toString() {
            return (mCheckPolicy ? "CHECK_POLICY " : "") +
                    "from " + mCallerPkgName +
                    ", PID=" + mCallingPid +
                    ", UID=" + mCallingUid +
                    ",\n    Origin=" + mOrigin +
                    ",\n    ChannelBinding=" + mChannelBindings +
                    ",\n    AdditionalData=" + mAdditionalData +
                    ",\n    Message=" + mUafMessage;
        }
    }

    /**
     * uafResponseMessage is null whenever processUafRequest ends with no result string, for
     * example when parsing failed before any client ran.
     */
    public static class UafResponseTask {
        public UAFMessage uafResponseMessage = null;
        public Outcome returnCode;

        public UafResponseTask(UAFMessage resultMessage, Outcome returnOutcome) {
            this.uafResponseMessage = resultMessage;
            this.returnCode = returnOutcome;
        }

        /**
         * The message line is appended only when a response message exists, so a failure prints
         * just the status.
         */
        public String toString() {
            String s = "Status:" + this.returnCode;
            if (this.uafResponseMessage != null) {
                s += "\n    Message: " + this.uafResponseMessage.uafProtocolMessage;
            }
            return s;
        }
    }

    /**
     * These are compared with clientOrder entries after toUpperCase, so "local" or "Remote" in the
     * config also match.
     */
    private static final String LOCATION_LOCAL = "LOCAL";
    private static final String LOCATION_REMOTE = "REMOTE";

    private static final String TAG = UafProcessor.class.getSimpleName();

    /**
     * Chooses appropriate UAF engine and processes UAF request
     *
     * @param task UafRequestTask instance
     * @return UafResponseTask instance
     */
    public UafResponseTask processUafRequest(UafRequestTask task) {
        Logger.startTimer(TAG, "processUafRequest");
        UafVersionSelector versionSelector;
        // resultCode starts as FAILURE and stays that way if clientOrder is empty, because no
        // client then runs to change it.
        Outcome resultCode = Outcome.FAILURE;
        String resultMessage = null;
        OperationHeader.OperationType opType = null;
        try {
            // Failures in getSupportedMessageMap (PROTOCOL_ERROR or NOT_COMPATIBLE) go straight to
            // the outer catch. opType then stays null, so no conformance entry is logged.
            versionSelector = new UafVersionSelector(task);
            // Parse UAF message & determine its versions
            Map<Version, UafVersionSelector.SupportedMessage> supportedMessages = versionSelector.getSupportedMessageMap();
            boolean asmProcessing = false;
            for (UafVersionSelector.SupportedMessage message: supportedMessages.values()) {
                // Extension processing starts for every supported version before any client runs.
                // asmProcessing records whether at least one manager came back non-null, and that
                // later decides whether the response is post-processed.
                message.extensionManager = message.uafEngine.startExtensionProcessing(task, message.uafMessage);
                if (message.extensionManager != null)
                    asmProcessing = true;
            }
            //Processing of UAF request depending on clientOrder
            JsonArray clientOrder = Mfac.Instance().getConfig().get(AppSDKConfig.Key.clientOrder).getAsJsonArray();
            // The map cannot be empty here, because getSupportedMessageMap throws NOT_COMPATIBLE
            // when it is. HashMap iteration order decides which entry's message supplies the
            // operation type.
            UafVersionSelector.SupportedMessage uafMessage = supportedMessages.values().iterator().next();
            opType = uafMessage.uafEngine.getOperationType(uafMessage.uafMessage);

            // For Dereg, continueProcessing stays true after each client, so every entry in
            // clientOrder is run.
            boolean deregAll = OperationHeader.OperationType.Dereg.equals(opType);
            boolean continueProcessing = true;
            // Outside Dereg, the loop stops after the first success, or after a failure other than
            // NO_MATCH, NOT_INSTALLED or NOT_COMPATIBLE.
            for (int i = 0; i < clientOrder.size() && continueProcessing; i++) {
                try {
                    switch (clientOrder.get(i).getAsString().toUpperCase()) {
                    case LOCATION_LOCAL:
                        resultMessage = processUafRequestLocal(task, versionSelector);
                        break;
                    case LOCATION_REMOTE:
                        resultMessage = processUafRequestRemote(task, versionSelector);
                        break;
                    }
                    // During Dereg each later successful client overwrites resultMessage, so the
                    // last successful client's response is the one returned.
                    resultCode = Outcome.SUCCESS;
                    // Dereg requests are passed on to every client
                    continueProcessing = deregAll;
                } catch (UafException e) {
                    Logger.i(TAG, clientOrder.get(i) + " client processing failed.", e);
                    // Only the first client's error, or a LOCAL error, replaces resultCode. For
                    // order [LOCAL, REMOTE], LOCAL throwing NO_MATCH sets NO_MATCH and the loop
                    // continues. REMOTE then throwing NOT_INSTALLED leaves NO_MATCH. For Dereg
                    // with [REMOTE, LOCAL], a REMOTE success followed by a LOCAL error leaves that
                    // error code alongside REMOTE's message.
                    if ((i == 0) || clientOrder.get(i).getAsString().toUpperCase().equals("LOCAL")) {
                        resultCode = e.error();
                    }

                    continueProcessing = deregAll;
                    // These three outcomes mean the client could not take the request at all, so
                    // the next client in the order is tried even for non-Dereg operations.
                    if (e.error().equals(Outcome.NO_MATCH) ||
                        e.error().equals(Outcome.NOT_INSTALLED) ||
                        e.error().equals(Outcome.NOT_COMPATIBLE)
                        ) {
                        continueProcessing = true;
                    }
                }
            }

            // Post-processing runs only when a client returned a string and at least one extension
            // manager exists. Otherwise the client's response is passed on as returned.
            if (resultMessage != null && asmProcessing) {
                JsonArray uafMessageArray = new JsonArray();
                try {
                    // The response must be a JSON array of objects. A non-array cast failure or a
                    // non-object element (IllegalStateException) is turned into PROTOCOL_ERROR by
                    // the catch below.
                    JsonArray messages = (JsonArray) new JsonParser().parse(resultMessage);
                    for (JsonElement messageElement : messages) {
                        JsonObject message = messageElement.getAsJsonObject();
                        JsonElement headerElement = message.get("header");
                        if (headerElement == null || !headerElement.isJsonObject()) {
                            throw new UafException(Outcome.PROTOCOL_ERROR, "Invalid response header.");
                        }
                        // A plain Gson reads the response upv here, not the strict adapter the
                        // selector uses for request headers.
                        Gson gson = new Gson();
                        Version version = gson.fromJson(headerElement.getAsJsonObject().get("upv"), Version.class);
                        if (version == null || !version.isValid()) {
                            throw new UafException(Outcome.PROTOCOL_ERROR, "Invalid UPV.");
                        }
                        // A response whose upv had no request entry, or whose entry has no
                        // extension manager, is added unchanged.
                        UafVersionSelector.SupportedMessage supportedMessage = supportedMessages.get(version);
                        if (supportedMessage != null && supportedMessage.extensionManager != null) {
                            messageElement = supportedMessage.uafEngine.finishExtensionProcessing(messageElement, supportedMessage.extensionManager);
                        }
                        uafMessageArray.add(messageElement);
                    }
                } catch (JsonParseException | ClassCastException | IllegalStateException e) {
                    Logger.e(TAG, "Failed to parse json", e);
                    throw new UafException(Outcome.PROTOCOL_ERROR);
                }
                resultMessage = uafMessageArray.toString();
            }
        } catch (UafException ex) {
            Logger.w(TAG, "Error while processing Uaf request: " + ex.getMessage());
            resultCode = ex.error();
        }
        // The conformance log is written only when the request parsed far enough to yield an
        // operation type. A null result is logged as an empty string.
        if (opType != null) {
            String logMessageJson = ConformanceTest.LogUafRequest(opType.name(), task.mUafMessage);
            String logResponse = resultMessage == null ? "" :resultMessage;
            ConformanceTest.LogResponse(logMessageJson, logResponse);
        }
        UAFMessage uafMessageObj = null;
        // With no result string the response carries a null message. When a message is built, its
        // additionalData is always null.
        if (resultMessage != null) {
            uafMessageObj = new UAFMessage();
            uafMessageObj.uafProtocolMessage = resultMessage;
            uafMessageObj.additionalData = null;
        }
        Logger.endTimer(TAG, "processUafRequest");
        return new UafResponseTask(uafMessageObj, resultCode);
    }

    /**
     * Runs the engine once for each message that getAvailableMessages left with authenticators,
     * and skips null results. It returns the collected results as a JSON array string, which is
     * "[]" if every result was null. A NO_MATCH thrown by getAvailableMessages lets the caller
     * move on to the next client.
     */
    private String processUafRequestLocal(UafRequestTask task, UafVersionSelector versionSelector) {
        JsonArray resultMessages = new JsonArray();
        for (UafVersionSelector.SupportedMessage message : versionSelector.getAvailableMessages()) {
            JsonElement uafResult = message.uafEngine.process(task, message.uafMessage, message.authenticators);
            if (uafResult != null)
                resultMessages.add(uafResult);
        }
        return resultMessages.toString();
    }

    /**
     * Forwards every supported request version to the remote client, not only those with local
     * authenticators. Each failure is thrown as a UafException so the caller's error and continue
     * rules apply. A proxy that cannot be loaded becomes NOT_INSTALLED, which the caller treats as
     * "try the next client".
     */
    private String processUafRequestRemote(UafRequestTask task, UafVersionSelector versionSelector) {
        IAppSDK uafAppSDK = null;
        try {
            uafAppSDK = new UafAppSDKProxy(IAppSDK.ClientLocation.REMOTE_CLIENT);
        } catch (ClassNotFoundException ex) {
            Logger.e(TAG, "Error while processing Uaf request", ex);
        }
        if (null == uafAppSDK)
            throw new UafException(Outcome.NOT_INSTALLED);

        // Initialisation uses the task's context, and any non-success status is mapped to its
        // outcome and thrown before a request is built.
        ResultType initStatus = uafAppSDK.init(task.mContext);
        if (initStatus != ResultType.SUCCESS) {
            throw new UafException(initStatus.getOutcome());
        }

        JsonArray requestArray = new JsonArray();
        Map<Version, UafVersionSelector.SupportedMessage> supportedMessages = versionSelector.getSupportedMessageMap();
        Gson gson = new Gson();
        for (UafVersionSelector.SupportedMessage message : supportedMessages.values()) {
            // The parsed request objects are turned back into JSON with plain Gson, so the remote
            // client receives this re-serialised form rather than the caller's original text.
            JsonElement messageRequest = gson.toJsonTree(message.uafMessage);
            requestArray.add(messageRequest);
        }

        FidoIn fidoIn = new FidoIn();
        try {
            // The anonymous TypeToken subclass keeps the generic HashMap<String, String> type, so
            // the channel bindings parse as a string map. Malformed JSON becomes PROTOCOL_ERROR.
            Type type = new TypeToken<HashMap<String, String>>(){}.getType();
            fidoIn.channelBindings = gson.fromJson(task.mChannelBindings, type);
        } catch (JsonSyntaxException ex) {
            Logger.e(TAG, "Failed to parse channel bindings", ex);
            throw new UafException(Outcome.PROTOCOL_ERROR);
        }
        fidoIn.checkPolicyOnly = task.mCheckPolicy;
        fidoIn.callerActivity = task.mActivity;
        fidoIn.fidoRequest = requestArray.toString();
        if (task.mCheckPolicy) {
            fidoIn.uafIntent = UAFIntentType.CHECK_POLICY.name();
        }
        else {
            fidoIn.uafIntent = UAFIntentType.UAF_OPERATION.name();
        }

        // A non-success status is mapped to its outcome and thrown. On success the raw response
        // string is returned, and it is parsed only later, in the extension step.
        FidoOut out = uafAppSDK.process(fidoIn);
        if (out.fidoStatus != ResultType.SUCCESS) {
            throw new UafException(out.fidoStatus.getOutcome());
        }
        return out.fidoResponse;
    }

    /**
     * Gets discovery data from all clients: LOCAL, REMOTE 
     *
     * @return DiscoveryData instance
     */
    public DiscoveryData getDiscoveryData(Activity activity) {
        // Starts from a default vendor and this app's version. It then queries each client in
        // clientOrder and appends all authenticators. Versions are merged without duplicates,
        // keeping the order first seen: LOCAL [1.1, 1.0] then REMOTE [1.0] gives [1.1, 1.0].
        Logger.i(TAG, "getDiscoveryData...");

        DiscoveryData resultData = new DiscoveryData();
        resultData.clientVendor = "Example Client Vendor";
        resultData.clientVersion = getAppVersion(activity);
        resultData.availableAuthenticators = new ArrayList<>();
        resultData.supportedUAFVersions = new ArrayList<>();
        JsonArray clientOrder = Mfac.Instance().getConfig().get(AppSDKConfig.Key.clientOrder).getAsJsonArray();
        for (JsonElement clientLocation: clientOrder) {
            DiscoveryData clientData = null;
            switch (clientLocation.getAsString().toUpperCase()) {
                case LOCATION_LOCAL:
                    clientData = getDiscoveryDataLocal(activity);
                    break;
                case LOCATION_REMOTE:
                    clientData = getDiscoveryDataRemote(activity);
                    // The remote client's vendor and version replace the defaults only when it is
                    // the sole configured client.
                    if ((clientData != null) && (clientOrder.size() == 1)) {
                        resultData.clientVendor = clientData.clientVendor;
                        resultData.clientVersion = clientData.clientVersion;
                    }
                    break;
            }
            if (clientData != null) {
                // Authenticators are appended without any de-duplication, so one reported by both
                // clients appears twice.
                resultData.availableAuthenticators.addAll(clientData.availableAuthenticators);
                for (Version schema: clientData.supportedUAFVersions) {
                    if (!resultData.supportedUAFVersions.contains(schema)) {
                        resultData.supportedUAFVersions.add(schema);
                    }
                }
            }
        }

        return resultData;
    }

    /**
     * Reads "major.minor" from the package versionName: "2.5.1" gives 2.5. Any exception keeps the
     * defaults that are still unset, so "3" gives 3.0 (major is assigned before the index fails),
     * while a null name gives 1.0.
     */
    private Version getAppVersion(Context context) {
        short major = 1, minor = 0;
        try {
            String packageName = context.getPackageName();
            String versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            String[] versionNumbers = versionName.split("\\.");
            major = Short.valueOf(versionNumbers[0]);
            minor = Short.valueOf(versionNumbers[1]);
        } catch (Exception e) {
            Logger.e(TAG, "Failed on getting valid app version, default 1.0 will be used instead");
        }
        return new Version(major, minor);
    }

    /**
     * Lists every request version as supported, then keeps only authenticators whose
     * assertion-scheme versions overlap their asmVersions. Empty titles and descriptions get
     * placeholder text. PNG characteristics are cleared when the content type is set but is not
     * image/png. Any exception stops the scan, and the authenticators gathered so far are
     * returned.
     */
    private DiscoveryData getDiscoveryDataLocal(Activity activity) {
        DiscoveryData resultData = new DiscoveryData();
        resultData.supportedUAFVersions.addAll(UafVersionSelector.FC_VERSION_SET.keySet());
        // Sorted descending by Version's natural order, so the highest version is listed first.
        Collections.sort(resultData.supportedUAFVersions, Collections.reverseOrder());

        try {
            List<Authenticator> authList = AuthenticatorManager.instance(activity).getAuthenticators();

            for (Authenticator authnr : authList) {
                DiscoveryData.Authenticator data = new DiscoveryData.Authenticator();

                Logger.i("ConfigReporter", "Authnr: " + authnr.getId());
                List<Version> schemeVersions  = UafVersionSelector.AS_UPV_SET.get(authnr.mAuthnrInfo.assertionScheme);

                data.supportedUAFVersions.addAll(schemeVersions);
                // The intersection keeps only versions that are both mapped to the assertion
                // scheme and listed by the authenticator. An empty result excludes the
                // authenticator.
                data.supportedUAFVersions.retainAll(authnr.mAuthnrInfo.asmVersions);

                if (!data.supportedUAFVersions.isEmpty()) {
                    data.title = authnr.mAuthnrInfo.title;
                    if (data.title == null || data.title.equals("")) {
                        data.title = "title";
                    }

                    data.aaid = authnr.mAuthnrInfo.aaid;

                    data.description = authnr.mAuthnrInfo.description;
                    if (data.description == null || data.description.equals("")) {
                        data.description = "description";
                    }

                    data.assertionScheme = authnr.mAuthnrInfo.assertionScheme;
                    data.authenticationAlgorithm = authnr.mAuthnrInfo.authenticationAlgorithm;

                    data.attestationTypes = authnr.mAuthnrInfo.attestationTypes;

                    data.userVerification = authnr.mAuthnrInfo.userVerification;
                    data.keyProtection = authnr.mAuthnrInfo.keyProtection;
                    data.matcherProtection = authnr.mAuthnrInfo.matcherProtection;
                    data.attachmentHint = authnr.mAuthnrInfo.attachmentHint;

                    data.isSecondFactorOnly = authnr.mAuthnrInfo.isSecondFactorOnly;

                    data.tcDisplay = authnr.mAuthnrInfo.tcDisplay;
                    data.tcDisplayContentType = authnr.mAuthnrInfo.tcDisplayContentType;

                    data.icon = authnr.mAuthnrInfo.icon;

                    data.supportedExtensionIDs = authnr.mAuthnrInfo.supportedExtensionIDs;

                    data.tcDisplayPNGCharacteristics = authnr.mAuthnrInfo.tcDisplayPNGCharacteristics;
                    if (data.tcDisplayContentType != null) {
                        if (!data.tcDisplayContentType.equals("image/png")) {
                            data.tcDisplayPNGCharacteristics = null;
                        }
                    }

                    resultData.availableAuthenticators.add(data);
                }
            }
        } catch (Exception ex) {
            Logger.e(TAG, "Error while processing UAF discovery", ex);
        }

        return resultData;
    }

    /**
     * Returns null on every failure (class missing, init failure, bad status or no data), and the
     * caller then skips this client. Otherwise the discovery JSON string is parsed into
     * DiscoveryData.
     */
    private DiscoveryData getDiscoveryDataRemote(Activity activity) {
        IAppSDK uafAppSDK = null;
        try {
            uafAppSDK = new UafAppSDKProxy(IAppSDK.ClientLocation.REMOTE_CLIENT);
        } catch (ClassNotFoundException ex) {
            Logger.e(TAG, "Error while getting discovery data", ex);
        }
        if (null == uafAppSDK)
            return null;

        ResultType initStatus = uafAppSDK.init(activity);
        if (initStatus != ResultType.SUCCESS) {
            return null;
        }

        FidoIn fidoIn = new FidoIn();
        fidoIn.callerActivity = activity;
        fidoIn.uafIntent = UAFIntentType.DISCOVER.name();
        FidoOut out = uafAppSDK.process(fidoIn);
        if (out.fidoStatus != ResultType.SUCCESS || out.discoveryData == null) {
            return null;
        }

        Gson gson = new Gson();
        return gson.fromJson(out.discoveryData, DiscoveryData.class);
    }
}
