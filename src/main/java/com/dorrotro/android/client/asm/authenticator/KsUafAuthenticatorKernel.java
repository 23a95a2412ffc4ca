/*
 * Describes a KeyStore-backed UAF authenticator, answering GetInfo itself and passing every other
 * request to the native kernel. The constructor takes the label chosen by the crypto layer and
 * uses it twice: to look up the AAID in the descriptor, and to pick key protection and algorithm
 * values from a fixed per-label table. These fill an AkUafInfo that prepareGetInfoResponse
 * encodes. checkDatabase tests whether a stored authenticator database can still be unwrapped by
 * this crypto layer.
 */
package com.dorrotro.android.client.asm.authenticator;

import android.util.Base64;

import com.dorrotro.android.client.asm.api.AuthenticatorInfo;
import com.dorrotro.android.client.asm.api.uaf.json.DisplayPNGCharacteristicsDescriptor;
import com.dorrotro.android.client.asm.core.ICryptoLayer;
import com.dorrotro.android.client.asm.sdk.AuthenticatorException;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel;
import com.dorrotro.android.uaf.asmcore.AuthenticatorDatabase;
import com.dorrotro.android.uaf.asmcore.TLVCommandEncoder;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KsUafAuthenticatorKernel extends KSAuthenticatorKernel {

    /**
     * Data holder for the GetInfo response; the final fields are the same for every label, and the
     * rest are set by the constructor.
     */
    public static class AkUafInfo {

        public String aaid;
        public final String assertionScheme = "UAFV1TLV";
        public final short attestationType = TLVCommandEncoder.TAG_ATTESTATION_BASIC_SURROGATE;
        public final short authenticatorType = 0;
        public final byte maxKeyHandleNum = 16;

        public short matcherProtection;
        public long userVerification;
        public short keyProtection;
        public short authenticationAlgorithm;
        public short pubKeyAlgAndEncoding;

        /**
         * Defaults to 1 and is cleared to 0 by the constructor when the descriptor's transaction
         * UI type is None.
         */
        public short tcDisplay = 1;
        public String tcDisplayContentType = "text/plain";
        public List<DisplayPNGCharacteristicsDescriptor> tcDisplayPNGCharacteristics = null;
    }


    private static final String AK_UAF_NATIVE_LIB = "akuaf";

    private static class LabelParams {
        private short mKeyProtection;

        private short mAuthenticationAlgorithm;
        private short mPubKeyAlgAndEncoding;

        LabelParams(short keyProtection, short authAlg, short pubKeyAlg) {
            this.mKeyProtection = keyProtection;
            this.mAuthenticationAlgorithm = authAlg;
            this.mPubKeyAlgAndEncoding = pubKeyAlg;
        }
    }

    /**
     * Keyed by KsLabel name because the crypto layer reports its label as a string; the hardware
     * EC and software EC entries differ only in key protection, while the RSA entry differs in all
     * three values.
     */
    private static final Map<String, LabelParams> mLabelParams = new HashMap<String, LabelParams>() {
      {
        put(KsLabel.NNL_KS_UAF.name(),
                new LabelParams((short) 6,
                        (short) 1,
                        (short) 256));

        put(KsLabel.NNL_KS_SFT_UAF.name(), new LabelParams((short) 1,
                (short) 1,
                (short) 256));

        put(KsLabel.NNL_KS_RSA_UAF.name(), new LabelParams((short) 6,
                (short) 8,
                (short) 258));
      }
    };

    protected final AkUafInfo mAkUafInfo;

    private long mAKContextJni;

    public KsUafAuthenticatorKernel(ICryptoLayer cryptoLayer, IAuthenticatorDescriptor descriptor) {
        super(cryptoLayer, AK_UAF_NATIVE_LIB);

        mAkUafInfo = new AkUafInfo();

        final String label = mCryptoLayer.getLabel();
        // A label missing from the descriptor's AAID map or from mLabelParams makes one of these
        // lookups return null, and construction then fails with a NullPointerException.
        mAkUafInfo.aaid = descriptor.getAAIDInfo().get(label).aaid;
        mAkUafInfo.matcherProtection = descriptor.getMatcherProtection().getUafValue();
        mAkUafInfo.userVerification = AuthenticatorInfo.UserVerification.getUafValue(descriptor.getUserVerification());
        final LabelParams labelParams = mLabelParams.get(label);
        mAkUafInfo.keyProtection = labelParams.mKeyProtection;
        mAkUafInfo.authenticationAlgorithm = labelParams.mAuthenticationAlgorithm;
        mAkUafInfo.pubKeyAlgAndEncoding = labelParams.mPubKeyAlgAndEncoding;

        if (descriptor.getTransactionUIType().equals(IAuthenticatorDescriptor.TransactionUI.None)) {
            mAkUafInfo.tcDisplay = 0;
        }
    }

    @Override
    public byte[] processRequest(byte[] request, Map<AKDataKeys, Object> additionalParams)
            throws AuthenticatorException {

        // GetInfo is built in Java from mAkUafInfo; only other commands reach processJni.
        if (TLVCommandEncoder.isGetInfo(request)) {
            return TLVCommandEncoder.prepareGetInfoResponse(mAkUafInfo);
        }

        return super.processRequest(request, additionalParams);
    }

    @Override
    public EnumSet<AttachmentHint> getAttachmentHint() {
        return EnumSet.of(AttachmentHint.ATTACHMENT_HINT_INTERNAL);
    }

    public boolean checkDatabase(AuthenticatorDatabase database) {
        // An empty database always passes; otherwise the stored AK config must decode as URL-safe,
        // unpadded Base64 and unwrap to a non-null object, and an empty decoded config throws
        // rather than returning false.
        return !database.hasRegistrations() || (KsUafCryptoLayer.unwrapObjectStatic(Base64.decode(database.getAKConfig(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)) != null);
    }
}
