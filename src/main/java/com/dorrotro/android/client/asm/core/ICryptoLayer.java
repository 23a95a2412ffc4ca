/*
 * Contract for operations on keys held by reference: signing, public key export, key generation
 * and removal, and user verification. It also covers wrapping and unwrapping data, along with the
 * matching output-length calculations.
 */
package com.dorrotro.android.client.asm.core;

import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel;
import com.dorrotro.android.client.asm.sdk.IMatcher;

import java.security.Signature;
import java.util.List;
import java.util.Map;

public interface ICryptoLayer {
    byte[] signData(byte[] key, byte[] data, Map<IAuthenticatorKernel.AKDataKeys, Object> params, Signature signature);

    byte[] exportPublicKey(byte[] keyRef);

    byte[] generateKey(Map<IAuthenticatorKernel.AKDataKeys, Object> params);

    void removeKey(byte[] keyRef);

    String getLabel();

    OutParams verifyUser(byte[] rawusernonce, boolean forReg, Map<IAuthenticatorKernel.AKDataKeys, Object> params);

    byte[] wrapObject(byte[] data);

    byte[] unwrapObject(byte[] data);

    int wrapGetLength(int inlength);

    int unwrapGetLength(int inlength, byte flags);

    /**
     * Extends the matcher result with raw UVI, UVS and matching-score bytes, plus a matcher
     * version that starts at 0.
     */
    class OutParams extends IMatcher.MatcherOutParams {
        protected byte[] m_RawUVI;
        protected byte[] m_RawUVS;
        protected byte[] m_MatchingScore;
        protected byte m_MatcherVersion = 0;

        public OutParams(IMatcher.RESULT r, byte[] keyRef, List<IMatcher.Extension> resps) {
            super(r, keyRef, resps);
        }
    }

}
