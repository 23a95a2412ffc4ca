package com.dorrotro.android.client.appsdk.uaf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.dorrotro.android.client.appsdk.FidoIn;
import com.dorrotro.android.client.appsdk.FidoOut;
import com.dorrotro.android.client.appsdk.IAppSDK;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.R;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.commlib.UafAidlCommClient;
import com.dorrotro.android.client.appsdk.commlib.UafIntentCommClient;
import com.dorrotro.android.client.appsdk.commlib.UafLocalCommClient;
import com.dorrotro.android.client.appsdk.common.AppSdkBase;
import com.dorrotro.android.client.appsdk.common.ClientPickerActivity;
import com.dorrotro.android.client.commlib.ICommunicationClient;
import com.dorrotro.android.client.extension.IExtension;
import com.dorrotro.android.client.extension.IExtensionList;
import com.dorrotro.android.client.utils.ActivityStarter;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.uaf.framework.agent.UafAppSdkAidl;
import com.dorrotro.android.uaf.framework.agent.UafAppSdkIntent;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

import org.fidoalliance.intent.api.UAFIntentType;
import org.fidoalliance.uaf.client.UAFMessage;

/**
 * UAF implementation of IAppSDK interface.
 *
 */
public class UafAppSDKProxy extends AppSdkBase {

    enum IpcType {
        Intent,
        Service
    }

    /**
     * Static, so one selected client is shared by every instance in the process and the picker
     * runs at most once per successful selection. It is cleared to null when AIDL init fails, so
     * the next init selects again.
     */
    private static Pair<IpcType, String> mSelectedMfac;
    private final String TAG = "UafAppSDKProxy";

    /**
     * Starts with zero permits, so acquire() blocks until the main-looper handler receives a
     * message. Fair ordering serves waiting threads in arrival order.
     */
    private final Semaphore lock = new Semaphore(0, true);
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Any message releases one permit. Returning false still lets the Handler's own
            // handleMessage run.
            lock.release();
            return false;
        }
    });

    /**
     * Returns the protocol type based on implementing class.
     *
     * @return {@link ProtocolType#UAF}
     */
    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.UAF;
    }

    /**
     * Initialize The AppSdk.
     *
     * @param clientLocation Where the MFAC is located. See {@link com.dorrotro.android.client.appsdk.IAppSDK.ClientLocation}
     * @throws ClassNotFoundException Exception thrown when UafIntentProcessor was not found. This is
     *                                thrown when user is trying to use {@link com.dorrotro.android.client.appsdk.IAppSDK.ClientLocation#LOCAL_CLIENT}
     *                                and they have not added the dependency for local client in their
     *                                app module build.gradle file.
     */
    public UafAppSDKProxy(IAppSDK.ClientLocation clientLocation) throws ClassNotFoundException {
        super();

        mClientLocation = clientLocation;

      /*
       * Make sure uaf library is present in case user is trying to connect to local client.
       */
        if (mClientLocation == IAppSDK.ClientLocation.LOCAL_CLIENT) {
            Logger.i(TAG, "Using Local client.");
            Class.forName("com.dorrotro.android.uaf.framework.service.UafIntentProcessor");
        }
    }

    /**
     * Initialize The AppSdk.
     *
     * @param context Context of the calling app.
     * @return FidoResponse
     */
    @Override
    public ResultType init(Context context) {
        // base does some tests
        ResultType retval = super.init(context);
        if (retval != ResultType.SUCCESS) {
            Logger.e(TAG, "UafAppSDKProxy AppSDKBase init failed with error: ." + retval.toString());
            return retval;
        }

        switch (mClientLocation) {
            case REMOTE_CLIENT:

                // The outer check skips locking on the fast path. The inner check ensures only one
                // thread runs the client lookup and picker. A null result is not cached, so a
                // later init looks again.
                if (mSelectedMfac == null)
                { // fetch the MFAC before initializing appsdk
                    synchronized (UafAppSDKProxy.class) {
                        if (mSelectedMfac == null) {
                            mSelectedMfac = getRemoteClientPackage();
                        }
                    }
                    if (mSelectedMfac == null)
                    { // allow the client to handle the case of not-installed
                        return ResultType.NOT_INSTALLED;
                    }
                }

                Logger.i("ConfigReporter", "Client: " + mSelectedMfac.first.name() + "/" + mSelectedMfac.second);

                if (mSelectedMfac.first.equals(IpcType.Service)) {
                    Logger.i(TAG, "Trying initialize appsdk with AIDL");
                    // The release comes through a handler bound to the main looper. If this runs
                    // on the main thread, acquire() blocks the very thread that must deliver the
                    // message.
                    retval = UafAppSdkAidl.Instance().init(context.getApplicationContext(), handler, mSelectedMfac.second);
                    try {
                        lock.acquire();
                    } catch (InterruptedException e) {
                        Logger.w(TAG, "Error while initializing App SDK with AIDL", e);
                        retval = ResultType.FAILURE;
                    }
                    if (retval != ResultType.SUCCESS) {
                        mSelectedMfac = null;
                        // Any AIDL failure, including interruption, is reported as NOT_COMPATIBLE.
                        return ResultType.NOT_COMPATIBLE;
                    }
                } else {
                    Logger.i(TAG, "Trying initialize appsdk with Intents");
                    retval = ResultType.fromOutcome(UafAppSdkIntent.instance().init(context, null, mSelectedMfac.second));
                }

                if (retval == ResultType.SUCCESS) {
                    isInitialized = true;
                }
                break;

            case LOCAL_CLIENT:
                Logger.i(TAG, "Init done. returning SUCCESS");
                isInitialized = true;
                retval = ResultType.SUCCESS;
                break;
            default:
                Logger.i(TAG, "Invalid client location parameter.");
                retval = ResultType.FAILURE;
                break;
        }
        return retval;
    }

    /**
     * If multiple clients are detected, then a list of the detected clients will be displayed and
     * the user can select the desired MFAC to connect to.  If there was no applicable MFAC detected,
     * or the user left the list without choosing one, then the return value will be null.
     *
     * @return The detected MFAC package name - could be null.
     */
    private Pair<IpcType, String> getRemoteClientPackage() {
        ICommunicationClient aidlClient = new UafAidlCommClient(mContext);
        ICommunicationClient intentClient = new UafIntentCommClient(mContext);

        // Stays empty when the useAidlService setting is false, so only intent-based clients are
        // offered.
        String[] aidlClients = {};
        if (AppSDKConfig.getInstance(mContext).get(AppSDKConfig.Key.useAidlService).getAsBoolean()){
            aidlClients = aidlClient.getServiceModuleList(null);
        }
        String[] intentClients = intentClient.getServiceModuleList(null);

        /* Get pkgName and appLabel */
        ArrayList<String> pkgNames = new ArrayList<>(Arrays.asList(aidlClients));
        // AIDL packages come first, then intent packages. appLabels is filled only for entries
        // that survive, so it stays index-aligned with pkgNames, and the picker's index maps
        // straight into pkgNames.
        pkgNames.addAll(Arrays.asList(intentClients));
        ArrayList<String> appLabels = new ArrayList<>();
        PackageManager pm = mContext.getPackageManager();
        Iterator<String> iter = pkgNames.iterator();
        while (iter.hasNext()) {
            String pkgName = null;
            try {
                // pkgName is declared outside the try so the log can name the package that failed
                // lookup.
                pkgName = iter.next();
                ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, 0);
                String appName = (appInfo != null ? (String) pm.getApplicationLabel(appInfo) : mContext.getString(R.string.nnl_appsdk_unknown));
                appLabels.add(appName);
            } catch (PackageManager.NameNotFoundException e) {
                /* Remove pkgName where ApplicationInfo is not found */
                iter.remove();
                Logger.e(TAG, "No application with " + pkgName + " found", e);
            }
        }

        if (0 == pkgNames.size())
        { // no clients found
            return null;
        }

        // Index 0 is used when there is one client.
        int selectedClientIndex = 0;

        /* If multiple then let user choose */
        if (pkgNames.size() != 1) {
            String title = null;
            Intent intent = new Intent(mContext, ClientPickerActivity.class);
            // NEW_TASK is required because mContext is not necessarily an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putStringArrayListExtra("CLIENTS_LIST", appLabels);

            /* Wait for Activity result */
            Integer index = (Integer) ActivityStarter.startActivityForResult(mContext, intent, title, 0);
            if (null == index)
            { // the user left the picker without choosing a client
                return null;
            }
            selectedClientIndex = index;
        }
        String selectedClient = pkgNames.get(selectedClientIndex);
        // A package found in both lists is treated as an AIDL service.
        boolean isAidlModule = Arrays.asList(aidlClients).contains(selectedClient);
        return isAidlModule ? new Pair<>(IpcType.Service, selectedClient) : new Pair<>(IpcType.Intent, selectedClient);
    }

    /**
     * Process intents.
     *
     * @param in In data
     * @return FidoOut
     */
    @Override
    public FidoOut process(FidoIn in) {
        Logger.startTimer(TAG, "uafProxy.process");

        // process blocks on semLock until the response arrives, so it must run off the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) { // UI thread
            throw new InvalidParameterException("Process should be called from background thread.");
        }

        // The base result carries the status in every branch that does not receive a response.
        FidoOut fidoOut = super.process(in);

        if (in.uafIntent != null) {
            // Only these three intent types are sent. Any other gives FAILURE, and a null intent
            // type gives PROTOCOL_ERROR.
            if (in.uafIntent.equals(UAFIntentType.DISCOVER.toString())
                    || in.uafIntent.equals(UAFIntentType.UAF_OPERATION.toString())
                    || in.uafIntent.equals(UAFIntentType.CHECK_POLICY.toString())) {

                Gson gson = new GsonBuilder().create();
                Intent intent = new Intent();
                intent.putExtra("UAFIntentType", in.uafIntent);

                UAFMessage message = new UAFMessage();
                message.uafProtocolMessage = addExtensionsToHeader(in.fidoRequest, in.extensions);
                intent.putExtra("message", gson.toJson(message));
                if (in.channelBindings != null) {
                    intent.putExtra("channelBindings", gson.toJson(in.channelBindings));
                }
                if (in.remote) {
                    // Only the presence of this extra is set. Its value is empty.
                    intent.putExtra("remote", "");
                }

                if (in.callerActivity == null) {
                    throw new IllegalArgumentException("FidoIn.callerActivity is null");
                }

                ICommunicationClient comClient = getCommClientInstance(in.callerActivity);
                if (null != comClient) {
                    // Blocks until semLock is released. mResponse is read only after that.
                    comClient.sendRequest("MFAC:NNL", null, intent, new CommunicationResponse());
                    boolean isInterrupted = false;
                    try {
                        semLock.acquire();
                    } catch (InterruptedException e) {
                        Logger.w(TAG, "Error during UAF processing", e);
                        isInterrupted = true;
                    }
                    Logger.i(TAG, "Complete waiting for response");
                    if (!isInterrupted) {
                        fidoOut = mResponse;
                    } else {
                        fidoOut.fidoStatus = ResultType.FAILURE;
                    }
                } else {
                    fidoOut.fidoStatus = ResultType.NOT_INSTALLED;
                }
            } else { // Unsupported intent type
                fidoOut.fidoStatus = ResultType.FAILURE;
            }
        } else {
            fidoOut.fidoStatus = ResultType.PROTOCOL_ERROR;
        }
        Logger.endTimer(TAG, "uafProxy.process");
        return fidoOut;
    }

    private ICommunicationClient getCommClientInstance(Context context) {
        ICommunicationClient comClient = null;

        switch (mClientLocation) {
            case REMOTE_CLIENT:
                // REMOTE_CLIENT requires mSelectedMfac, which is set only by a successful init
                // selection.
                comClient = (mSelectedMfac.first.equals(IpcType.Service))
                        ? new UafAidlCommClient(context)
                        : new UafIntentCommClient(context);
                break;
            case LOCAL_CLIENT:
                try {
                    // The instance is created and discarded, serving only to confirm the local
                    // processor can be constructed. Any exception leaves comClient null, which
                    // process reports as NOT_INSTALLED.
                    Class<?> nnlProcessorClass = Class.forName("com.dorrotro.android.uaf.framework.service.UafIntentProcessor");
                    nnlProcessorClass.newInstance();
                    comClient = new UafLocalCommClient(context);
                } catch (Exception ex) {
                    Logger.e(TAG, "Error instantiating uaf local client", ex);
                }
                break;
            default:
                break;
        }
        return comClient;
    }

    /**
     * Creates UAFMessage and Calls process.
     *
     * @param callerActivity caller activity. This is needed because we will be calling startActivityForResult on this context.
     * @param accountId      Value used as the appID of the check-policy request, or null for an empty appID.
     *                       Please see {@link IAppSDK#checkAuthPossible(Activity, String)}.
     * @return FidoStatus determining whether fido authentication possible.
     */
    @Override
    public ResultType checkAuthPossible(Activity callerActivity, String accountId) {
        FidoIn fidoIn_CheckAuthPossible = new FidoIn();
        // accountId is inserted verbatim between quotes, so it must not contain characters that
        // need JSON escaping. A null accountId becomes an empty appID. The policy accepts UAFV1TLV
        // with algorithms 1 through 9.
        fidoIn_CheckAuthPossible.fidoRequest =
                "[" + "{" + "\"header\":" + "{"
                        + "\"upv\":" + "{\"major\":1,\"minor\":0}" + ","
                        + "\"op\":\"Auth\"" + ","
                        + "\"appID\":" + "\"" + ((accountId != null) ? accountId : "") + "\"" + ","
                        + "\"serverData\":\"any\"" + "}" + ","
                        + "\"challenge\":\"n_1rVKXiuEof6V9sjESwmMVmqXqEH7tWx2FWjAoZoMQ\"" + ","
                        + "\"policy\":" + "{"
                        + "\"accepted\":" + "[" + "[" + "{"
                        + "\"assertionSchemes\": [\"UAFV1TLV\"]" + ", "
                        + "\"authenticationAlgorithms\":[1, 2, 3, 4, 5, 6, 7, 8, 9]"
                        + " }]]" + "}" + "}" + "]";
        fidoIn_CheckAuthPossible.checkPolicyOnly = true;
        fidoIn_CheckAuthPossible.uafIntent = "CHECK_POLICY";
        fidoIn_CheckAuthPossible.callerActivity = callerActivity;

        return process(fidoIn_CheckAuthPossible).fidoStatus;
    }

    /**
     * Add Extension to the header.
     *
     * @param fidoRequest FIDO request
     * @param extensions  Extensions to add
     * @return Added extensions to the header
     */
    private String addExtensionsToHeader(String fidoRequest, IExtensionList extensions) {
        // With no extension list, the request is returned unchanged and not re-serialized.
        if (extensions != null && extensions.getExtensions() != null) {
            JsonParser parser = new JsonParser();
            // fidoRequest must be a JSON array whose elements are objects with a "header" object,
            // or Gson throws.
            JsonArray array = parser.parse(fidoRequest).getAsJsonArray();
            for (JsonElement element : array) {
                JsonObject header = element.getAsJsonObject().get("header").getAsJsonObject();
                // Existing "exts" entries are kept. The full extension list is appended to every
                // message in the array.
                if (header.get("exts") == null) {
                    header.add("exts", new JsonArray());
                }
                JsonArray jsonExts = new Gson().toJsonTree(extensions.getExtensions(), new TypeToken<ArrayList<IExtension>>() {
                }.getType()).getAsJsonArray();
                header.get("exts").getAsJsonArray().addAll(jsonExts);
            }
            fidoRequest = array.toString();
        }
        return fidoRequest;
    }

}
