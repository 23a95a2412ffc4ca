/*
 * Carries a matcher result and user ID out of the fingerprint matcher, together with the Signature
 * taken from an authenticated fingerprint CryptoObject. A configuration flag can replace the raw
 * UVI with a fixed value. The nested builder collects the result, user ID and crypto object, then
 * builds an instance without extensions.
 */
package com.dorrotro.android.client.asm.authenticator.matcherparams;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.dorrotro.android.client.asm.core.ICryptoLayer;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Charsets;

import java.security.Signature;
import java.util.List;

public class KSMatcherOutParams extends ICryptoLayer.OutParams
{
    private static final byte[] MANAGED_MATCHER_UVI = "fakeRawUVI".getBytes(Charsets.utf8Charset); // Static UVI returned when sendFakeUVI is enabled.

    /**
     * Stays null when no crypto object was passed or the platform is below API 23.
     */
    private Signature m_Signature;

    public KSMatcherOutParams(Context context, IMatcher.RESULT result, byte[] userID, List<IMatcher.Extension> extensions, FingerprintManager.CryptoObject fpsCryptoObject)
    {
        super(result, userID, extensions);
        // FingerprintManager.CryptoObject exists only from API 23 (M), hence the version guard.
        if (fpsCryptoObject != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            m_Signature = fpsCryptoObject.getSignature();
        }

        // Reads the flag from AppSDKConfig on every construction and, when it is true, overwrites
        // whatever the superclass constructor left in m_RawUVI.
        if (AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.sendFakeUVI).getAsBoolean()) {
            m_RawUVI = MANAGED_MATCHER_UVI;
        }
    }

    /**
     * Fluent setter for chaining; it leaves the signature and UVI untouched.
     */
    public KSMatcherOutParams setResult(IMatcher.RESULT result)
    {
        m_MatchResult = result;
        return this;
    }

    public KSMatcherOutParams setUserID(byte[] userID)
    {
        m_UserID = userID;
        return this;
    }

    /**
     * Fields left unset stay null and are passed as null to the constructor.
     */
    public static class KSMatcherOutParamsBuilder {

        private byte[] userID;
        private IMatcher.RESULT matchResult;
        private FingerprintManager.CryptoObject authenticatedCryptoObject;

        public KSMatcherOutParamsBuilder setMatchResult(IMatcher.RESULT result) {
            matchResult = result;
            return this;
        }

        public KSMatcherOutParamsBuilder setUserID(byte[] userID) {
            this.userID = userID;
            return this;
        }

        public KSMatcherOutParamsBuilder setAuthenticatedCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
            authenticatedCryptoObject = cryptoObject;
            return this;
        }

        /**
         * The context is needed only for the sendFakeUVI configuration lookup.
         */
        public KSMatcherOutParams createKSMatcherOutParams(Context context) { //no extensions
            return new KSMatcherOutParams(context, matchResult, userID, null, authenticatedCryptoObject);
        }
    }
}
