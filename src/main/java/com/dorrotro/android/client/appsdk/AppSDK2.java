/*
 * Negotiates an authentication protocol between the app and a server, then passes each server
 * message to the proxy for that protocol. Proxies are registered with addAppSDK and initialized
 * lazily, once. initOperation asks each proxy which protocols it supports and fills
 * mAvailableProxies, keyed by protocol version string. It returns a Base64url-encoded JSON hello
 * message. process decodes the server's reply, picks the proxy named by its protocol through
 * selectProxy, hands the protocol payload to it and encodes the proxy's answer the same way. The
 * proxy map is built only in initOperation, so process needs an earlier initOperation on the same
 * instance or selection fails with PROTOCOL_ERROR.
 */
package com.dorrotro.android.client.appsdk;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.appsdk.common.DeviceIDUtil;
import com.dorrotro.android.client.appsdk.jsonapi.App;
import com.dorrotro.android.client.appsdk.jsonapi.Device;
import com.dorrotro.android.client.appsdk.jsonapi.DiscoveryInfo;
import com.dorrotro.android.client.appsdk.jsonapi.Message;
import com.dorrotro.android.client.appsdk.jsonapi.Notify;
import com.dorrotro.android.client.appsdk.jsonapi.Protocol;
import com.dorrotro.android.client.appsdk.jsonapi.ProtocolMessage;
import com.dorrotro.android.client.appsdk.jsonapi.Sdk;
import com.dorrotro.android.client.extension.ExtensionManager;
import com.dorrotro.android.client.extension.IExtensionList;
import com.dorrotro.android.client.extension.IExtensionProcessor;
import com.dorrotro.android.client.extension.LocationTracker;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSDK2 {

    private static final String TAG = AppSDK2.class.getSimpleName();

    private static final String SDK_VERSION = "1.3";
    private static final String VERSION = "1.0";

    /**
     * Every registered proxy, in addAppSDK order, until initProxies replaces the contents with one
     * initialized proxy per protocol type.
     */
    private final List<IAppSDK> mProxyList = new ArrayList<>();
    /**
     * Maps each protocol version string advertised by the last getProtocols run to the proxy that
     * handles it; cleared and rebuilt on each run.
     */
    private final Map<String, IAppSDK> mAvailableProxies = new HashMap<>();
    /**
     * The proxy chosen by the latest selectProxy call; null before any selection and after a
     * failed one, which is what checkAuthPossible tests to trigger setup.
     */
    private IAppSDK mSelectedProxy;
    private Context mAppContext;

    /**
     * Set after the first initProxies pass even if no proxy initialized, so proxies added
     * afterwards are never passed to init by this class.
     */
    private boolean isInitialized = false;

    /**
     * JSON keys read by getSenderId: the sender ID sits at notify.gcm.senderID in the decoded
     * server message.
     */
    final private static String Sender_ID = "senderID";
    final private static String GCM = "gcm";
    final private static String NOTIFY = "notify";

    private static final String LOCATION_SIGNAL_EXT_ID = "dorrotro.uaf.location";


    /**
     * Keeps only the application context, so the SDK does not hold a caller's Activity; a null
     * context fails here rather than later inside proxy init.
     */
    public AppSDK2(Context context) {
        //Applications context is not null
        if(context == null) {throw new IllegalArgumentException("Application context must be provided");}
        mAppContext = context.getApplicationContext();
        Logger.i("ConfigReporter","AppSDK version: V2");
    }

    public static class RPData {
        @Expose
        public Map<String, String> channelBindings;
        @Expose
        public String origin;
        @Expose
        public boolean checkPolicy;
        public Activity callerActivity;
        @Expose
        public String gcmID;
        public boolean remote;
        @Expose
        public String OOBData;
        /**
         * When false, getProtocols strips the UAF discovery info from the outgoing protocol entry.
         */
        public boolean sendDiscoveryInfo = false;
        public IExtensionList extensions;
    }

    /**
     * Outcome of a call: status is set on every return from initOperation and process, message
     * only when a Base64url payload is produced.
     */
    public static class ResponseData {
        @Expose
        public ResultType status;
        @Expose
        public String message;
    }

    //The proxies list will be filtered to remove any duplicated proxy
    //The initialization happens only once.
    private void initProxies(){
        if(!isInitialized){
            final Map<ProtocolType, IAppSDK> proxies = new HashMap<>();
            for (IAppSDK proxy: mProxyList) {
                // A type is taken by its first proxy whose init reports SUCCESS or
                // ALREADY_INITIALIZED; a proxy that fails init is dropped, and a later proxy of
                // the same type still gets its own try.
                if(!proxies.containsKey(proxy.getProtocolType())) {
                    final ResultType type = proxy.init(mAppContext);
                    if ((type == ResultType.SUCCESS) || (type == ResultType.ALREADY_INITIALIZED)) {
                        proxies.put(proxy.getProtocolType(), proxy);
                    }
                }
            }
            // The rebuilt list follows HashMap iteration order, not registration order.
            mProxyList.clear();
            mProxyList.addAll(proxies.values());
            isInitialized = true;
        }
    }

    /**
     * Builds the client hello: version, SDK info, device and app data, any filled extensions and
     * the supported protocol list. Returns NOT_INSTALLED when no protocol is supported, except for
     * DELETE_REG. Returns FAILURE for OOB_AUTH without OOB data, and otherwise SUCCESS with the
     * encoded message. rpData must be non-null when a UAF proxy is present, because discovery
     * reads its fields.
     */
    public ResponseData initOperation(Operation operation, RPData rpData) {
        Logger.i(TAG, "Init called for operation: " + operation.name());
        initProxies();
        final ResponseData responseData = new ResponseData();
        final Message message = new Message();
        message.version = VERSION;
        message.sdk = new Sdk();
        message.sdk.version = SDK_VERSION;
        message.device = new Device(mAppContext);
        message.app = new App(mAppContext);
        final IExtensionList extensions = new ExtensionList();
        // The location extension starts with null data and is sent only if a processor sets data
        // on it.
        extensions.addExtension(LOCATION_SIGNAL_EXT_ID, null, false);

        final ArrayList<IExtensionProcessor> processors = new ArrayList<>();
        processors.add(new LocationTracker(mAppContext));
        final ExtensionManager extensionManager = new ExtensionManager(processors);
        // start and finish run back to back on the same list, so extension data is gathered before
        // the message is built.
        extensionManager.start(extensions, null);
        extensionManager.finish(extensions, null);

        // The cast relies on extensions being the ExtensionList made above. message.extensions
        // stays null when no extension has data, and Gson then leaves the key out.
        for (Extension ext : ((ExtensionList) extensions).getExtensions()) {
            if (ext.getData() != null) {
                if (message.extensions == null) {
                    message.extensions = new ArrayList<>();
                }
                message.extensions.add(ext);
            }
        }

        Logger.i("ConfigReporter", "DeviceInfo : " + message.device.info );

        // Also rebuilds mAvailableProxies, which later process and checkAuthPossible calls select
        // from.
        getProtocols(message, rpData);

        //If there is no any supported UAF Device and the operation is de-registration
        if ((message.sdk.protocols == null || message.sdk.protocols.isEmpty())) {
            // For DELETE_REG a UAF 1.0 entry is listed anyway and the message is still built; any
            // other operation returns NOT_INSTALLED with no message.
            if(operation == Operation.DELETE_REG) {
                message.sdk.protocols.add(new Protocol(ProtocolType.UAF, "1.0"));
            } else {
                responseData.status = ResultType.NOT_INSTALLED;
                return responseData;
            }
        }

        if (operation == Operation.OOB_AUTH) {
            if((rpData != null) && (rpData.OOBData != null)) {
                message.oobData = rpData.OOBData;
            } else {
                responseData.status = ResultType.FAILURE;
                return responseData;
            }
        }

        // Only @Expose fields of Message and its nested types are written.
        final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        final String jsonMessage = gson.toJson(message, Message.class);

        Logger.i(TAG, "Init result JSON: " + jsonMessage);
        // The URL-safe alphabet without line wrapping gives a single line, which process and
        // getSenderId decode with URL_SAFE.
        final String encodedMessage = new String(Base64.encode(jsonMessage.getBytes(Charsets.utf8Charset), Base64.URL_SAFE | Base64.NO_WRAP), Charsets.utf8Charset);

        responseData.status = ResultType.SUCCESS;
        responseData.message = encodedMessage;

        return responseData;
    }

    /**
     * Lists one Protocol per initialized proxy and records which version keys route to it. OSTP is
     * advertised at a fixed version without asking the proxy. UAF is queried with a DISCOVER
     * intent and is listed only if discovery succeeds and reports at least one version. Proxies of
     * other types are skipped.
     */
    private void getProtocols(Message message, RPData rpData) {
        //Reset available proxies map
        mAvailableProxies.clear();
        // Always a fresh list, so the emptiness check in initOperation never sees null.
        message.sdk.protocols = new ArrayList<Protocol>();
        for (IAppSDK proxy : mProxyList) {
            switch (proxy.getProtocolType()) {
                case OSTP:
                    final Protocol protocol = new Protocol(ProtocolType.OSTP, "0.13");
                    message.sdk.protocols.add(protocol);
                    // The key is the protocol string "ostp_0.13", which must match the protocol string
                    // the server sends back to process.
                    mAvailableProxies.put(protocol.protocolVersion, proxy);
                    break;
                case UAF:
                    final FidoIn fidoIn = new FidoIn();

                    fidoIn.uafIntent = "DISCOVER";
                    fidoIn.callerActivity = rpData.callerActivity;
                    final FidoOut discoveryResponse = proxy.process(fidoIn);
                    if (discoveryResponse.fidoStatus == ResultType.SUCCESS) {
                        final Gson gson = new Gson();
                        final DiscoveryInfo discoveryInfo = gson.fromJson(discoveryResponse.discoveryData, DiscoveryInfo.class);
                        if (!discoveryInfo.supportedUAFVersions.isEmpty()) {
                            final boolean isMultiProtocolSupported = AppSDKConfig.getInstance(mAppContext)
                                    .get(AppSDKConfig.Key.multiProtocolSupport)
                                    .getAsBoolean();
                            // The multiProtocolSupport config flag is passed to Protocol, which
                            // derives protocolVersion from the discovery info.
                            final Protocol uafProtocol = new Protocol(isMultiProtocolSupported, ProtocolType.UAF, discoveryInfo);
                            // Gson leaves a null field out by default, so the entry then goes out
                            // without discovery info.
                            if (!rpData.sendDiscoveryInfo) {
                                uafProtocol.discoveryInfo = null;
                            }
                            message.sdk.protocols.add(uafProtocol);
                            // protocolVersion may hold several comma-separated versions, and each
                            // becomes its own key for the same proxy: "x,y" maps both "x" and "y".
                            for (String version : uafProtocol.protocolVersion.split(",")) {
                                mAvailableProxies.put(version, proxy);
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Handles one Base64url server message: reads a push registration ID, validates and routes the
     * message, then runs the operation on the selected proxy. INIT operations return the proxy's
     * response, encoded like the output of initOperation. FINISH operations act only when the
     * server asks for a follow-up DELETE_REG. DELETE_REG runs each listed protocol message on its
     * own proxy.
     */
    public ResponseData process(RPData rpData, String encodedMessage) {
        final Message clientRequestMessage = new Message();
        final Message clientResponseMessage = new Message();
        final FidoIn fidoIn = new FidoIn();
        fidoIn.extensions = rpData.extensions;
        final ResponseData responseData = new ResponseData();
        // Starts as SUCCESS; prepareProcessParameters lowers it on version or protocol errors, and
        // the check below turns that into an early return.
        responseData.status = ResultType.SUCCESS;
        try {
            // A JSON error here is only logged. A null or empty ID leaves any gcmID already in
            // rpData.
            final String registrationId = getRegistrationID(encodedMessage);
            if (registrationId != null && registrationId.length() > 0) {
                rpData.gcmID = registrationId;
            }
        } catch (JSONException e) {
            Logger.e(TAG, "Error parsing Registration Id" + e.toString());
        }

        prepareProcessParameters(rpData, encodedMessage, clientRequestMessage, clientResponseMessage, fidoIn, responseData);

        // Check for errors from Protocol Selection
        if (responseData.status != ResultType.SUCCESS) {
            return responseData;
        }

        // valueOf throws IllegalArgumentException for an operation name that is not in
        // OperationID.
        final Message.OperationID operationID = Message.OperationID.valueOf(clientRequestMessage.operation);
        Logger.i(TAG, "Processing " + operationID);

        switch (operationID) {
            case INIT_OOB_REG:
            case INIT_OOB_AUTH:
            case INIT_REG:
            case INIT_AUTH:
                // The reply carries the push registration ID and echoes the server block back.
                clientResponseMessage.notify = new Notify();
                clientResponseMessage.notify.gcm = new Notify.NotificationID();
                clientResponseMessage.notify.gcm.id = rpData.gcmID;

                fidoIn.fidoRequest = clientRequestMessage.protocolMessage;
                clientResponseMessage.server = clientRequestMessage.server;
                final FidoOut fidoOut = mSelectedProxy.process(fidoIn);
                responseData.status = fidoOut.fidoStatus;
                if (fidoOut.fidoStatus.equals(ResultType.SUCCESS)) {
                    clientResponseMessage.protocolMessage = fidoOut.fidoResponse;
                    // A plain Gson is used here, so all non-transient fields are written, not only
                    // @Expose ones.
                    final String jsonResponse = new Gson().toJson(clientResponseMessage, Message.class);
                    responseData.message = new String(Base64.encode(jsonResponse.getBytes(Charsets.utf8Charset),
                            Base64.URL_SAFE | Base64.NO_WRAP), Charsets.utf8Charset);
                }
                break;
            case FINISH_OOB_REG:
            case FINISH_OOB_AUTH:
            case FINISH_REG:
            case FINISH_AUTH:
                // The follow-up runs only if the server names DELETE_REG as newOperation and
                // supplies its protocol message. It goes to the proxy selected for this message,
                // and its status replaces SUCCESS.
                if ((clientRequestMessage.server != null) &&
                        (clientRequestMessage.server.newOperation != null) &&
                        (clientRequestMessage.server.newOperation.equals(Message.OperationID.DELETE_REG.name())) &&
                        (clientRequestMessage.server.protocolMessage != null)) {
                    Logger.i(TAG, "Processing new operation " + Operation.DELETE_REG.name());
                    fidoIn.fidoRequest = clientRequestMessage.server.protocolMessage;
                    final FidoOut fidoProcessResponse = mSelectedProxy.process(fidoIn);
                    responseData.status = fidoProcessResponse.fidoStatus;
                } else {
                    responseData.status = ResultType.SUCCESS;
                }
                break;
            case DELETE_REG:
                // With no protocol messages nothing is processed and status stays SUCCESS.
                if ((clientRequestMessage.protocolMessages != null) && (clientRequestMessage.protocolMessages.size() > 0)) {
                    // Delete registration in each protocol
                    for (ProtocolMessage protocolMessage : clientRequestMessage.protocolMessages) {
                        try {
                            // Each message picks its own proxy, so mSelectedProxy ends as the last
                            // one selected; a selection failure sets PROTOCOL_ERROR and the loop
                            // moves on.
                            selectProxy(protocolMessage.protocol);
                            if (mSelectedProxy.getProtocolType() == ProtocolType.UAF) {
                                fidoIn.uafIntent = "UAF_OPERATION";
                            }
                            fidoIn.fidoRequest = protocolMessage.protocolMessage;
                            final FidoOut fidoProcessResponse = mSelectedProxy.process(fidoIn);
                            // A failed message keeps the status failed, whatever later messages give.
                            if (!fidoProcessResponse.fidoStatus.equals(ResultType.SUCCESS)) {
                                responseData.status = fidoProcessResponse.fidoStatus;
                            }
                        } catch (ProtocolType.Exception e) {
                            Logger.e(TAG, "Failed to select proxy for protocol " + protocolMessage.protocol, e);
                            responseData.status = ResultType.PROTOCOL_ERROR;
                        }
                    }
                }
                break;
            default:
                throw new UnsupportedOperationException("Operation id is not supported");
        }

        return responseData;
    }

    /**
     * Decodes the server message into clientRequestMessage, fills the response skeleton and fidoIn
     * from rpData, and reports soft errors through responseData.status. A missing callerActivity,
     * operation or, outside DELETE_REG, protocol throws IllegalArgumentException. A version other
     * than VERSION returns NOT_COMPATIBLE before anything else is filled.
     */
    private void prepareProcessParameters(RPData rpData,
                                          String encodedMessage,
                                          Message clientRequestMessage,
                                          Message clientResponseMessage,
                                          FidoIn fidoIn,
                                          ResponseData responseData) {
        final String jsonMessage = new String(Base64.decode(encodedMessage
                .getBytes(Charsets.utf8Charset), Base64.URL_SAFE), Charsets.utf8Charset);
        final Gson gson = new Gson();
        final Message serverRequestMessage = gson.fromJson(jsonMessage, Message.class);
        clientRequestMessage.copy(serverRequestMessage);

        if (rpData.callerActivity == null) {
            throw new IllegalArgumentException("RpData.callerActivity is null");
        }
        // Compared with this client's message VERSION, not SDK_VERSION.
        if(!clientRequestMessage.version.equals(VERSION)) {
            responseData.status = ResultType.NOT_COMPATIBLE;
            return;
        }

        if (clientRequestMessage.operation == null
                || (clientRequestMessage.protocol == null && !clientRequestMessage.operation.equals(Operation.DELETE_REG.name()))) {
            throw new IllegalArgumentException("Operation or protocol is null");
        }

        clientResponseMessage.version = VERSION;
        clientResponseMessage.sdk = new Sdk();
        clientResponseMessage.sdk.version = SDK_VERSION;
        clientResponseMessage.device = new Device(mAppContext);
        clientResponseMessage.app = new App(mAppContext);

        fidoIn.channelBindings = rpData.channelBindings;
        fidoIn.checkPolicyOnly = rpData.checkPolicy;
        fidoIn.origin = rpData.origin;
        fidoIn.callerActivity = rpData.callerActivity;
        fidoIn.remote = rpData.remote;

        // DELETE_REG names a protocol per entry, so proxy selection happens later, inside process.
        if (clientRequestMessage.operation.equals(Operation.DELETE_REG.name())) {
            return;
        }

        try {
            selectProxy(clientRequestMessage.protocol);
            clientResponseMessage.protocol = clientRequestMessage.protocol;
            if (mSelectedProxy.getProtocolType() == ProtocolType.UAF) {
                // checkPolicy picks the CHECK_POLICY intent over UAF_OPERATION.
                fidoIn.uafIntent = fidoIn.checkPolicyOnly ? "CHECK_POLICY" : "UAF_OPERATION";
            }
        } catch (ProtocolType.Exception e) {
            Logger.e(TAG, "Failed to select proxy for protocol " + clientRequestMessage.protocol, e);
            responseData.status = ResultType.PROTOCOL_ERROR;
        }
    }

    /**
     * Looks up the proxy for an exact version key from the last getProtocols run. An empty map and
     * an unknown key give different messages, and in the unknown case mSelectedProxy is left null.
     */
    private void selectProxy(String protocol) throws ProtocolType.Exception {
        if (mAvailableProxies.isEmpty()) {
            throw new ProtocolType.Exception("No protocols are supported.");
        }
        mSelectedProxy = mAvailableProxies.get(protocol);
        if (mSelectedProxy == null) {
            throw new ProtocolType.Exception(new StringBuilder().
                    append("Protocol ").
                    append(protocol).
                    append(" is not supported.").toString());
        }

        Logger.i(TAG, protocol + " proxy selected");
    }

    /**
     * Returns a JSON array string of the fixed "uaf_1.0" followed by the aaid and keyID values, so
     * aaid A and keyID K give ["uaf_1.0","A","K"]; a missing key throws JSONException.
     */
    public static String createHandle(JSONObject responseData) throws JSONException {
        final StringBuilder builder = new StringBuilder();
        builder.append("[\"");
        builder.append("uaf_1.0");
        builder.append("\",");
        builder.append("\"").append(responseData.getString("aaid")).append("\",");
        builder.append("\"").append(responseData.getString("keyID")).append("\"]");
        return builder.toString();
    }

    public enum Operation {
        REG, AUTH, OOB_REG, OOB_AUTH, DELETE_REG
    }

    /**
     * Null proxies are ignored. Call this before the first initOperation or discover, since
     * initProxies makes its init pass only once; returns this for chaining.
     */
    public AppSDK2 addAppSDK(IAppSDK protocol) {
        if (protocol != null)
            mProxyList.add(protocol);
        return this;
    }

    /**
     * Reads notify.gcm.senderID from the encoded message and returns an empty string when notify
     * or gcm is absent or null. notify is reparsed from its string form, so either an object or a
     * JSON text string works. A gcm block without senderID throws JSONException.
     */
    private String getSenderId( String encodedMessage) throws JSONException {
        final String jsonMessage = new String(Base64.decode(encodedMessage
                .getBytes(Charsets.utf8Charset), Base64.URL_SAFE), Charsets.utf8Charset);
        JSONObject records = new JSONObject(jsonMessage);
        if (!records.isNull(NOTIFY)) {
            Object notify = records.get(NOTIFY);
            JSONObject notifyObject = new JSONObject(notify.toString());
            if (!notifyObject.isNull(GCM)) {
                JSONObject gcm = notifyObject.getJSONObject(GCM);
                return gcm.getString(Sender_ID);
            }
        }
        return "";
    }

    /**
     * Asks a push processor class, loaded by reflection, for a registration ID tied to the sender
     * ID. Returns null when there is no sender ID or when loading or invoking the class fails in
     * any way.
     */
    private String getRegistrationID( String encodedMessage) throws JSONException{
        String regId = null;
        String senderId = getSenderId(encodedMessage);
        if( senderId != null && senderId.length() != 0){
            try{
                Class cls = Class.forName("com.dorrotro.android.client.oobsdk.service.PushNotificationProcessor");
                Object pushNotificationProcessor = cls.getConstructor(Context.class).newInstance(mAppContext);
                Method method = cls.getMethod("getRegId", String.class);
                regId = (String) method.invoke(pushNotificationProcessor, senderId);
            }catch (Exception e) {
                Logger.e(TAG, "Error while initializing PushNotificationProcessorClass" + e.toString());
            }
        }
        return regId;
    }
    public void cancel() {
    }

    /**
     * With no proxy selected, runs a throwaway AUTH initOperation to build the proxy map, then
     * selects the "uaf_1.0" key. The init result is not checked, so a missing UAF proxy shows up
     * as PROTOCOL_ERROR. Otherwise the most recently selected proxy answers.
     */
    public ResultType checkAuthPossible(Activity caller, String origin) {

        if (mSelectedProxy == null) {
            final RPData rpData = new RPData();
            rpData.callerActivity = caller;
            initOperation(Operation.AUTH, rpData);
            try {
                selectProxy("uaf_1.0");
            } catch (ProtocolType.Exception e) {
                Logger.e(TAG, "Failed to select proxy for protocol " + "uaf_1.0", e);
                return ResultType.PROTOCOL_ERROR;
            }
        }
        return mSelectedProxy.checkAuthPossible(caller, origin);
    }

    public String getDeviceId() {
        return new DeviceIDUtil(mAppContext).getDeviceId();
    }

    /**
     * Returns the discovery JSON of the first UAF proxy whose DISCOVER call succeeds, and null if
     * none does. A failed proxy lets the loop go on to the next. Malformed discovery data throws
     * AppSDKException with FAILURE. Unlike initOperation, this leaves mAvailableProxies unchanged.
     */
    public JSONObject discover(Activity caller){
        initProxies();
        for (IAppSDK proxy : mProxyList) {
            switch (proxy.getProtocolType()) {
                case UAF:

                    final FidoIn fidoIn = new FidoIn();
                    fidoIn.uafIntent = "DISCOVER";
                    fidoIn.callerActivity = caller;
                    final FidoOut discoveryResponse = proxy.process(fidoIn);
                    if (discoveryResponse.fidoStatus == ResultType.SUCCESS) {
                        try {
                            return new JSONObject(discoveryResponse.discoveryData);
                        } catch (JSONException e) {
                            throw new AppSDKException(ResultType.FAILURE, "Invalid Discovery Data");
                        }
                    }
                    break;
            }
        }
        return null;
    }
}
