/*
 * Handles the key-attestation extension across one operation. start() strips any incoming request
 * for the extension ID and combines it with the sendKSAttestation setting, recording in
 * mResponseReason whether to answer and why. finish() later reads that field and the
 * KS_ATTESTATION_KEY parameter to decide whether to add a response extension. start() must run
 * before finish() on the same instance, because this field is the only link between them.
 */
package com.dorrotro.android.client.asm.extensions;

import android.content.Context;

import com.dorrotro.android.client.extension.IExtensionList;
import com.dorrotro.android.client.extension.IExtensionProcessor;
import com.dorrotro.android.client.utils.AppSDKConfig;

import java.util.HashMap;

public class KeyAttestation implements IExtensionProcessor {
    private static final String KEYATTESTATION_EXT_ID = "fido.uaf.android.key_attestation";

    private Context mContext;

    /**
     * Starts at never, so finish() adds nothing if start() has not run.
     */
    private AppSDKConfig.ExtensionMode mResponseReason = AppSDKConfig.ExtensionMode.never;

    public KeyAttestation(Context context) {
        mContext = context;
    }

    @Override
    public void start(IExtensionList extensions, HashMap<ExtProcParamKey, String> parameters) {
        boolean has_attestation_request = (extensions.getExtension(KEYATTESTATION_EXT_ID) != null);

        //The request extension is consumed here and answered in finish()
        if (has_attestation_request) {
            extensions.removeExtension(KEYATTESTATION_EXT_ID);
        }

        AppSDKConfig appSDKConfig = AppSDKConfig.getInstance(mContext);
        // valueOf throws IllegalArgumentException when the stored setting is not exactly one of
        // the constant names.
        AppSDKConfig.ExtensionMode configMode = AppSDKConfig.ExtensionMode.valueOf(appSDKConfig.get(AppSDKConfig.Key.sendKSAttestation).getAsString());
        // A request upgrades the reason to requested under the settings requested and always; the
        // setting never suppresses the answer even when one was asked for.
        switch (configMode) {
            case never:
                mResponseReason = AppSDKConfig.ExtensionMode.never;
                break;
            case requested:
                mResponseReason = (has_attestation_request) ? AppSDKConfig.ExtensionMode.requested : AppSDKConfig.ExtensionMode.never;
                break;
            case always:
                // The setting always with no request gives always, which finish() handles more
                // strictly below.
                mResponseReason = (has_attestation_request) ? AppSDKConfig.ExtensionMode.requested : AppSDKConfig.ExtensionMode.always;
                break;
        }
    }

    @Override
    public void finish(IExtensionList extensions,
                       HashMap<ExtProcParamKey, String> parameters) {

        if (mResponseReason == AppSDKConfig.ExtensionMode.never) {
            return;
        }

        String attestation;
        // A null map, a missing value and an empty value all fall back to "a".
        if (parameters == null) {
            attestation = "a";
        } else {
            attestation = parameters.get(ExtProcParamKey.KS_ATTESTATION_KEY);
        }
        if (attestation == null || "".equals(attestation))
            attestation = "a";

        //When sent unrequested, "p" and "a" results are not added
        if (mResponseReason == AppSDKConfig.ExtensionMode.always) {
            if ("p".equals(attestation) || "a".equals(attestation)) {
                return;
            }
        }

        extensions.addExtension(KEYATTESTATION_EXT_ID, attestation, false);
    }
}
