/*
 * Chooses which Android KeyStore key flavour the authenticator uses: EC in secure hardware, RSA in
 * secure hardware, or EC in software. select first honours an AAID that already has registrations,
 * then a label cached in private preferences, and only then probes the device by generating a
 * throwaway key. The probed result is cached, so later calls skip the probe. Each constant's
 * Descriptor holds the algorithm and whether hardware backing is expected, and isSupported
 * compares the device's actual backing against that expectation.
 */
package com.dorrotro.android.client.asm.authenticator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyChain;
import android.security.keystore.KeyInfo;

import com.garletra.android.framework.tm.core.prov.CryptoModule;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.uaf.asmcore.AuthenticatorDatabaseFactory;

import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Map;

public enum KsLabel {

    NNL_KS_UAF(new Descriptor().alg(KSUtils.Alg.EC).hardware(true)),

    NNL_KS_RSA_UAF(new Descriptor().alg(KSUtils.Alg.RSA).hardware(true)),

    NNL_KS_SFT_UAF(new Descriptor().alg(KSUtils.Alg.EC).hardware(false)),
    ;

    private static final String TAG = "KsLabel";

    private final Descriptor mDescriptor;

    private KsLabel(final Descriptor descriptor) {
        this.mDescriptor = descriptor;
    }

    public KSUtils.Alg getAlg() {
        return mDescriptor.getAlg();
    }

    /**
     * Returns true when the device's key backing matches this label's hardware flag, so for a
     * software label it would be true exactly when the key is not in secure hardware.
     */
    private boolean isSupported(final Context context, final KSUtils.AkMode mode) {
        Logger.startTimer(TAG, "isSupported");
        try {
            String keyAlias = null;
            boolean result;
            final String alg = getAlg().getKeyAlg();
            // Before API 23 no key is created; KeyChain.isBoundKeyAlgorithm alone decides whether
            // the algorithm counts as hardware-backed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (KeyChain.isBoundKeyAlgorithm(alg)) {
                    Logger.d(TAG, alg + " is bound key algorithm");
                    result = true;
                } else {
                    result = false;
                }
            } else {
                // From API 23 a temporary key pair is generated so that its KeyInfo can be read; a
                // null alias counts as no hardware.
                keyAlias = KSUtils.generateKeyStoreKeyPair(getAlg(), context, mode, null);
                if (keyAlias != null) {
                    try {
                        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                        keyStore.load(null);

                        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyAlias, null);
                        PrivateKey privateKey = privateKeyEntry.getPrivateKey();
                        KeyFactory keyFactory = KeyFactory.getInstance(privateKey.getAlgorithm(), "AndroidKeyStore");
                        KeyInfo keyInfo = keyFactory.getKeySpec(privateKey, KeyInfo.class);
                        result = keyInfo.isInsideSecureHardware();
                    } catch (Exception e) {
                        Logger.e(TAG, "Could not retrieve temporary key from KeyStore", e);
                        result = false;
                    }
                    // The temporary key is deleted whether or not its KeyInfo could be read.
                    KSUtils.removeKey(keyAlias);
                } else {
                    result = false;
                }
            }
            return result == mDescriptor.mHardware;
        } finally {
            Logger.endTimer(TAG, "isSupported");
        }
    }

    /**
     * Matches on the constant name; unlike valueOf it returns null instead of throwing for an
     * unknown or null name, and select passes that null on.
     */
    private static KsLabel byName(final String name) {
        for (final KsLabel label : values()) {
            if (label.name().equals(name)) {
                return label;
            }
        }
        return null;
    }

    public static KsLabel select(final Context context, final KSUtils.AkMode mode, final IAuthenticatorDescriptor descriptor) {
        for (final Map.Entry<String, IAuthenticatorDescriptor.AAIDInfo> epair : descriptor.getAAIDInfo().entrySet()) {
            // The file check runs first and short-circuits, so an authenticator store is only
            // opened for an AAID whose file exists; the first AAID with registrations fixes the
            // label.
            if (context.getFileStreamPath(epair.getValue().aaid).exists()
                    && AuthenticatorDatabaseFactory.createAuthenticatorStore(false, epair.getValue().aaid,
                    new CryptoModule(epair.getValue().aaid, context), context, null).hasRegistrations()) {
                final KsLabel result = byName(epair.getValue().label);
                Logger.i(TAG, String.format("Label %s selected due to existing registrations", result));
                return result;
            }
        }
        // A cached label wins over probing, so once a label is stored this method never probes the
        // device again.
        final SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String labelName = prefs.getString("akLabel", null);
        if (labelName != null) {
            final KsLabel result = byName(labelName);
            Logger.i(TAG, String.format("label %s selected from cache", result));
            return result;
        }
        // Fallback order is hardware EC, then hardware RSA only when the enableRsa config is true,
        // otherwise software EC; software EC itself is never probed.
        KsLabel result = NNL_KS_UAF;
        if (!result.isSupported(context, mode)) {
            final AppSDKConfig config = AppSDKConfig.getInstance(context);
            if (config.get(AppSDKConfig.Key.enableRsa).getAsBoolean()) {
                result = NNL_KS_RSA_UAF;
                if (!result.isSupported(context, mode)) {
                    result = NNL_KS_SFT_UAF;
                }
            } else {
                result = NNL_KS_SFT_UAF;
            }
        }
        // Only a probed choice is cached; labels taken from registrations or from the cache are
        // not rewritten.
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("akLabel", result.name());
        editor.apply();
        Logger.i(TAG, String.format("Label %s determined from keystore", result));
        return result;
    }

    /**
     * Fluent holder used only by the constant initialisers; its fields are set once there and then
     * read through getAlg and mHardware.
     */
    private static class Descriptor {
        private KSUtils.Alg mAlg;
        private boolean mHardware;

        private Descriptor alg(final KSUtils.Alg alg) {
            setAlg(alg);
            return this;
        }

        private Descriptor hardware(final boolean hardware) {
            mHardware = hardware;
            return this;
        }

        private KSUtils.Alg getAlg() {
            return mAlg;
        }

        private void setAlg(final KSUtils.Alg alg) {
            this.mAlg = alg;
        }
    }
}
