/*
 * Holds the inputs of a keystore-bound matcher: it inherits the common matcher fields and adds a
 * keystore Signature. Each setter assigns one field and returns the same instance, so a caller can
 * chain the calls in any order before handing the object to a matcher.
 */
package com.dorrotro.android.client.asm.authenticator.matcherparams;

import com.dorrotro.android.client.asm.sdk.IMatcher;

import java.security.Signature;

/**
 * Matcher input for a keystore-bound matcher: the keystore Signature to be unlocked by the user
 * verification (the fingerprint CryptoObject) travels with the common parameters.
 */
public class KSMatcherInParams extends IMatcher.MatcherInParams {
    /**
     * Null until setSignatureObject is called; getSignatureObject returns this reference as it was
     * set.
     */
    private Signature mSignature;

    public KSMatcherInParams setCustomUI(String customUI) {
        m_customUI = customUI;
        return this;
    }

    public KSMatcherInParams setAntihammeringCallback(IMatcher.IAntiHammeringCallback antihammeringCallback) {
        m_antihammeringCallback = antihammeringCallback;
        return this;
    }

    public KSMatcherInParams setFinalChallenge(byte[] finalChallenge) {
        FinalChallenge = finalChallenge;
        return this;
    }

    public KSMatcherInParams setTransText(String transText) {
        m_transText = transText;
        return this;
    }

    public KSMatcherInParams setSignatureObject(Signature signature) {
        mSignature = signature;
        return this;
    }

    public Signature getSignatureObject() {
        return mSignature;
    }
}
