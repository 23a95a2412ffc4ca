/*
 * Bridges the authenticator kernel interface to a native library: the constructor loads the
 * library named by the subclass, keeps the crypto layer and calls initJni, and processRequest
 * hands each request to native processJni together with the stored crypto layer. Deregistration is
 * declared to need a key handle, digests use a fresh AKDigestMethod, and postProcess reports
 * success.
 */
package com.dorrotro.android.client.asm.authenticator;

import com.dorrotro.android.client.asm.core.AKDigestMethod;
import com.dorrotro.android.client.asm.core.ICryptoLayer;
import com.dorrotro.android.client.asm.sdk.AuthenticatorException;
import com.dorrotro.android.client.asm.sdk.IAKDigestMethod;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel;
import com.dorrotro.android.client.utils.Logger;

import java.util.Map;

public abstract class KSAuthenticatorKernel implements IAuthenticatorKernel{
    private static final String TAG = "KSAuthenticatorKernel";
    /**
     * The flag is static, so it is shared by every subclass: after the first successful load,
     * later constructors skip loading whatever nativeLib they pass.
     */
    private static boolean libraryLoaded = false;

    protected ICryptoLayer mCryptoLayer;

    protected KSAuthenticatorKernel(ICryptoLayer cryptoLayer,
                                    String nativeLib){

        if (!libraryLoaded){
            try {
                System.loadLibrary(nativeLib);
                libraryLoaded = true;
                Logger.i(TAG,"Library Loaded : " + nativeLib);
            } catch (UnsatisfiedLinkError e){
                Logger.w(TAG, "Unable to load " + nativeLib, e);
            }
        }

        mCryptoLayer = cryptoLayer;
        initJni();
    }

    protected native String initJni();

    public native byte[] processJni(ICryptoLayer cryptoLayer,
                                                  byte[] request,
                                                  Map<AKDataKeys, Object> additionalParams);

    @Override
    public boolean requiresKeyHandleForDereg() {
        return true;
    }

    @Override
    public byte[] processRequest(byte[] request,
                                 Map<AKDataKeys, Object> additionalParams) throws AuthenticatorException {
        return processJni(mCryptoLayer, request, additionalParams);
    }

    @Override
    public IAKDigestMethod getDigestMethod() {
        return new AKDigestMethod();
    }

    @Override
    public boolean postProcess(){
        return true;
    }
}
