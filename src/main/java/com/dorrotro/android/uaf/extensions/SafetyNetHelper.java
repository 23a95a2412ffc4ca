/*
 * Runs a SafetyNet attestation through Google Play services as an extension processor. start reads
 * the configured mode to decide whether to attest, then connects and sends a request whose nonce
 * is derived from the FC params. finish waits for the outcome and stores it as the
 * "fido.uaf.safetynet" extension. The Play services callbacks pass results back through the shared
 * semaphore and the connected and jwsResult fields. start must run before finish on the same
 * instance, because finish only acts when start has set attestationPending.
 */
package com.dorrotro.android.uaf.extensions;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.garletra.android.framework.service.Mfac;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.gson.JsonObject;
import com.dorrotro.android.client.extension.IExtensionList;
import com.dorrotro.android.client.extension.IExtensionProcessor;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Semaphore permits come from the callbacks: one from onConnected or onConnectionFailed, then one
 * from onResult. startAttestationAsync and waitForAttestationResult each take one, waiting up to 5
 * s.
 */
// SafetyNetApi.zza is what play-services-safetynet 17 calls the attest result type (AttestationResult).
public class SafetyNetHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<SafetyNetApi.zza>, IExtensionProcessor {
    private static final String TAG = SafetyNetHelper.class.getSimpleName();

    /**
     * Set only by onConnected. While it is false no attestation request is sent and
     * waitForAttestationResult returns at once.
     */
    private boolean connected = false;
    /**
     * Starts with no permits, so each tryAcquire blocks until a callback releases one or the 5 s
     * timeout passes.
     */
    private final Semaphore semaphore = new Semaphore(0, true);
    private GoogleApiClient googleApiClient;

    private boolean attestationPending;

    /**
     * Null until a result or a failure marker is set; finish adds whatever value it holds, null
     * included.
     */
    private String jwsResult = null;

    public SafetyNetHelper(Context context) {
        try {
            this.googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(SafetyNet.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        } catch (NoClassDefFoundError e) {
            Logger.e(TAG, "Google play services is not available", e);
            this.connected = false;
            jwsResult = "p"; // Notice google play services are not available on the device
            googleApiClient = null;
        }
        this.attestationPending = false;
    }

    @Override
    public void start(IExtensionList extensions, HashMap<ExtProcParamKey, String> params) {
        boolean existed = extensions.getExtension("fido.uaf.safetynet") != null;

        // The configured value must match an ExtensionMode constant by name, otherwise valueOf
        // throws IllegalArgumentException.
        AppSDKConfig.ExtensionMode safetyNetMode = AppSDKConfig.ExtensionMode.valueOf(Mfac.Instance().getConfig().get(AppSDKConfig.Key.sendSafetyNet).getAsString());

        switch (safetyNetMode) {
            // When the extension was present, requested falls through into always and shares its
            // steps.
            case requested:
                if (!existed) {
                    return;
                }
            case always:
                // Without FC params no request is sent, but attestationPending is still set, so
                // finish adds the extension with the current jwsResult.
                String fcParams = params.get(ExtProcParamKey.FC_PARAMS_KEY);
                if (fcParams != null) {
                    startAttestationAsync(fcParams.getBytes(Charsets.utf8Charset));
                }
                if (existed) {
                    // The incoming entry is removed here, and finish later adds a new entry with
                    // the same id that carries the result.
                    extensions.removeExtension("fido.uaf.safetynet");
                }
                attestationPending = true;
                break;
            default:
                break;
        }
    }

    @Override
    public void finish(IExtensionList extensions, HashMap<ExtProcParamKey, String> params) {
        if (attestationPending) {
            waitForAttestationResult();
            if (googleApiClient != null) {
                googleApiClient.disconnect();
            }
            extensions.addExtension("fido.uaf.safetynet", getJwsResult(), false);
            attestationPending = false;
        }
    }

    public void startAttestationAsync(byte[] fcParams) {
        if (googleApiClient == null) {
            return;
        }

        // connect returns at once; the permit comes later from onConnected or onConnectionFailed.
        googleApiClient.connect();

        try {
            // If neither callback arrives within 5 s, no request is sent.
            if (!semaphore.tryAcquire(5000, TimeUnit.MILLISECONDS)) {
                Logger.e(TAG, "Failed to acquire semaphore");
                return;
            }
        } catch (InterruptedException e) {
            Logger.e(TAG, "Connection to Google Play Serviced was interrupted.", e);
            Thread.currentThread().interrupt();
        }

        byte[] nonce = null;

        try {
            // The nonce is the JSON text {"hashAlg":"S256","fcHash":...}, where fcHash is the
            // SHA-256 of the FC params in unpadded URL-safe Base64, so the 32-byte digest becomes
            // a 43-character string.
            MessageDigest digest = MessageDigest.getInstance("SHA256");
            byte[] fcHash = Base64.encode(digest.digest(fcParams), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

            JsonObject fcObj = new JsonObject();
            fcObj.addProperty("hashAlg", "S256");
            fcObj.addProperty("fcHash", new String(fcHash, Charsets.utf8Charset));
            nonce = fcObj.toString().getBytes(Charsets.utf8Charset);
        } catch (NoSuchAlgorithmException e1) {
            Logger.e(TAG, "Failed to calculate nonce", e1);
            connected = false;
            jwsResult = "a";
        }

        // The request is sent only after onConnected. onResult receives the answer and releases
        // the second permit.
        if (connected) {
            SafetyNet.SafetyNetApi.attest(googleApiClient, nonce).setResultCallback(this);
        }
    }

    public void waitForAttestationResult() {
        // When not connected no request went out, so there is nothing to wait for.
        if (connected) {
            try {
                if (!semaphore.tryAcquire(5000, TimeUnit.MILLISECONDS)) {
                    Logger.e(TAG, "Failed to acquire semaphore");
                }
            } catch (InterruptedException e) {
                Logger.e(TAG, "SafetyNet attestation process was interrupted.", e);
                Thread.currentThread().interrupt();
            }
        }
    }

    public String getJwsResult() {
        return jwsResult;
    }

    @Override
    public void onConnected(Bundle bundle) {
        connected = true;
        // connected is set before the release so the thread waking in startAttestationAsync sees
        // it.
        semaphore.release();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.w(TAG, "Connection to Google Play Serviced was suspended. Waiting for service to reconnect.");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Logger.e(TAG, "Connection to Google Play Serviced has failed. " + result);
        // Missing, outdated, disabled, invalid or unavailable services give "p", and any other
        // error gives "a". Both paths release the permit so the waiting start call returns.
        switch (result.getErrorCode()) {
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_INVALID:
            case ConnectionResult.API_UNAVAILABLE:
                jwsResult = "p";
                break;
            default:
                jwsResult = "a";
                break;
        }
        semaphore.release();
    }

    @Override
    public void onResult(SafetyNetApi.zza result) {
        if (result.getStatus().isSuccess()) {
            // On a failed status jwsResult keeps its earlier value, which may be null.
            jwsResult = result.getJwsResult();
        } else {
            Logger.e(TAG, "Failed to get attestation result. " + result.getStatus());
        }
        semaphore.release();
    }
}
