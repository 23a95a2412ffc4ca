/*
 * Collects the authenticators of every reachable ASM as Authenticator objects, which later send
 * their own requests back through the same ASM client and module. A lazily created singleton holds
 * two ASM communication clients in a fixed order. getAuthenticators builds one GetInfo request,
 * sends it to each module of each client through the shared synchronous sendAsmRequest, and parses
 * each reply twice: first as an ASMResponse, then its responseData as GetInfoOut. Each entry is
 * then corrected from the asmFixes configuration and screened for a duplicate method.
 * Authenticator.sendAsmRequest reuses the same static send, so every ASM call goes through one
 * path.
 */
package com.dorrotro.android.uaf.framework.service;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.garletra.android.framework.service.Mfac;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dorrotro.android.client.asm.api.uaf.json.ASMRequest;
import com.dorrotro.android.client.asm.api.uaf.json.ASMResponse;
import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.dorrotro.android.client.asm.api.uaf.json.GetInfoOut;
import com.dorrotro.android.client.asm.api.uaf.json.Version;
import com.dorrotro.android.client.commlib.ICommunicationClient;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;
import com.dorrotro.android.client.mfac.ASMCommunicationClientRequest;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Finds the authenticators of every ASM this client can reach: the embedded ASM first, then ASM
 * services of other apps. Each ASM is asked with GetInfo.
 */
public class AuthenticatorManager {
    private static final String TAG = AuthenticatorManager.class.getSimpleName();

    /**
     * Created on the first instance call and never replaced, so a context passed to any later call
     * is ignored.
     */
    private static AuthenticatorManager sInstance;

    private final Context mContext;

    /**
     * Kept for the life of the process, so bound ASM services are reused between requests.
     */
    private final List<ICommunicationClient> mAsmClients = new ArrayList<>();

    /**
     * The order of the two clients sets the order in which ASMs are asked, so with
     * hideDuplicateMethods an authenticator of the local client wins over a service one with the
     * same userVerification.
     */
    private AuthenticatorManager(Context context) {
        mContext = context;
        mAsmClients.add(new UAFLocalASMCommunicationClient());
        mAsmClients.add(new UAFServiceASMCommunicationClient());
    }

    /**
     * A null context takes the application context the client runs in.
     */
    public static synchronized AuthenticatorManager instance(Context context) {
        if (sInstance == null) {
            // Only the application context is kept, so the singleton holds no activity. The
            // fallback is the context Mfac keeps, which a request entry point sets before this
            // runs.
            sInstance = new AuthenticatorManager((context != null ? context : Mfac.Instance().getContext()).getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Asks every ASM for its authenticators. The asmFixes configuration corrects the data of
     * known authenticators by AAID. With hideDuplicateMethods, an authenticator whose user
     * verification method an earlier one already offers is left out.
     */
    public synchronized List<Authenticator> getAuthenticators() {
        List<Authenticator> authenticators = new ArrayList<>();
        Gson gson = new Gson();
        AppSDKConfig config = AppSDKConfig.getInstance(mContext);
        // Used only when the value is a JSON object whose member names are AAIDs; null or any
        // other JSON leaves every authenticator unchanged.
        JsonElement fixes = config.get(AppSDKConfig.Key.asmFixes);
        boolean hideDuplicates = config.get(AppSDKConfig.Key.hideDuplicateMethods).getAsBoolean();

        ASMRequest getInfo = new ASMRequest();
        getInfo.requestType = ASMRequest.RequestType.GetInfo;
        // GetInfo always goes out as ASM version 1.0, because the versions an ASM speaks are not
        // known until it answers.
        getInfo.asmVersion = new Version((short) 1, (short) 0);
        String request = gson.toJson(getInfo);

        for (ICommunicationClient asmClient : mAsmClients) {
            for (String asmModule : asmClient.getServiceModuleList(null)) {
                try {
                    // sendAsmRequest gives null when the ASM sent nothing, and Gson returns null
                    // for a null string, so that case reaches the null check below and is skipped
                    // with a warning.
                    ASMResponse response = gson.fromJson(sendAsmRequest(asmClient, asmModule, request, null), ASMResponse.class);
                    if (response == null || response.getOutcome() != Outcome.SUCCESS || response.responseData == null) {
                        Logger.w(TAG, "GetInfo failed for ASM " + asmModule);
                        continue;
                    }
                    GetInfoOut info = gson.fromJson(response.responseData, GetInfoOut.class);
                    for (AuthenticatorInfo authnrInfo : info.Authenticators) {
                        // The fix runs before the duplicate check, so a fixed userVerification
                        // decides hiding. Example: the first authenticator has 0x2 and a second
                        // one is fixed from 0x4 to 0x2, so the second is hidden.
                        if (fixes != null && fixes.isJsonObject() && fixes.getAsJsonObject().has(authnrInfo.aaid)) {
                            applyFix(authnrInfo, fixes.getAsJsonObject().getAsJsonObject(authnrInfo.aaid));
                        }
                        // Only authenticators already accepted are compared, so the first one in
                        // ASM order keeps the method and later ones drop out.
                        if (hideDuplicates && hasMethod(authenticators, authnrInfo.userVerification)) {
                            Logger.i(TAG, "Hiding duplicate method of " + authnrInfo.aaid + " from ASM " + asmModule);
                            continue;
                        }
                        authenticators.add(new Authenticator(authnrInfo, asmClient, asmModule));
                    }
                } catch (JsonParseException | IllegalStateException e) {
                    Logger.e(TAG, "Invalid GetInfo response from ASM " + asmModule, e);
                }
            }
        }
        return authenticators;
    }

    /**
     * Sends one request to an ASM and returns its response JSON. Both ASM clients answer through
     * the callback before sendRequest returns.
     */
    static String sendAsmRequest(ICommunicationClient asmClient, String asmModule, String request, Activity callerActivity) {
        // If only onError fires, or no callback fires at all, the reference stays null and the
        // caller gets null.
        final AtomicReference<String> result = new AtomicReference<>();
        asmClient.sendRequest(asmModule, null, new ASMCommunicationClientRequest(request, callerActivity), new ICommunicationClientResponse() {
            @Override
            public void onResponse(String module, Object response) {
                // The response object is taken to be the ASM's JSON string.
                result.set((String) response);
            }

            @Override
            public void onError(String error) {
                Logger.e(TAG, "ASM request failed: " + error);
            }

            @Override
            public void onRemoveRequest() {
            }
        });
        return result.get();
    }

    /**
     * The values must be exactly equal, so 0x2 and 0x6 count as different methods.
     */
    private static boolean hasMethod(List<Authenticator> authenticators, long userVerification) {
        for (Authenticator authenticator : authenticators) {
            if (authenticator.mAuthnrInfo.userVerification == userVerification) {
                return true;
            }
        }
        return false;
    }

    /**
     * Title and description name string resources, icon a drawable resource of this app; names
     * that are not found leave the ASM's value.
     */
    private void applyFix(AuthenticatorInfo authnrInfo, JsonObject fix) {
        // getIdentifier looks names up in this app's package and gives 0 when a name is not found,
        // which is why every lookup below checks for 0.
        Resources resources = mContext.getResources();
        String packageName = mContext.getPackageName();
        if (fix.has("title")) {
            int id = resources.getIdentifier(fix.get("title").getAsString(), "string", packageName);
            if (id != 0) {
                authnrInfo.title = resources.getString(id);
            }
        }
        if (fix.has("description")) {
            int id = resources.getIdentifier(fix.get("description").getAsString(), "string", packageName);
            if (id != 0) {
                authnrInfo.description = resources.getString(id);
            }
        }
        // Only a true value empties the extension list; false or an absent member leaves the ASM's
        // list.
        if (fix.has("noExtensions") && fix.get("noExtensions").getAsBoolean()) {
            authnrInfo.supportedExtensionIDs = new ArrayList<>();
        }
        // Replaces the whole userVerification bitmask; it is not merged with the ASM's value.
        if (fix.has("userVerification")) {
            authnrInfo.userVerification = fix.get("userVerification").getAsLong();
        }
        if (fix.has("icon")) {
            int id = resources.getIdentifier(fix.get("icon").getAsString(), "drawable", packageName);
            // BitmapFactory.decodeResource gives null when the drawable is not a decodable bitmap,
            // and then the ASM's icon stays.
            Bitmap bitmap = id != 0 ? BitmapFactory.decodeResource(resources, id) : null;
            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The bitmap is encoded as PNG (the quality setting does not affect PNG) and
                // stored as a base64 data URL, so the icon field carries the image itself.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                authnrInfo.icon = "data:image/png;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
            }
        }
        Logger.i(TAG, "Applied fix to " + authnrInfo.aaid);
    }
}
