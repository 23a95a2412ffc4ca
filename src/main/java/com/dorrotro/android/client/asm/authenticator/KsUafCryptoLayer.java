/*
 * Performs the key operations of the KeyStore UAF authenticator for the native kernel: creating
 * and deleting key pairs, exporting public keys, signing, running the user-verification matcher,
 * and wrapping stored objects. Most operations catch their own errors and report through the
 * public statusCode field, so a caller reads statusCode after each call and before the next one.
 * The KsLabel chosen at construction fixes the algorithm for every key, and the AkMode decides
 * whether the matcher receives a Signature bound to the user's key. Incoming key handles are read
 * as UTF-8 KeyStore aliases.
 */
package com.dorrotro.android.client.asm.authenticator;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.authenticator.matcherparams.KSMatcherInParams;
import com.dorrotro.android.client.asm.core.ICryptoLayer;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.Signature;
import java.util.Arrays;
import java.util.Map;

public class KsUafCryptoLayer implements ICryptoLayer {
    private static final String TAG = "KsUafCryptoLayer";

    private Context mContext;
    private IMatcher mMatcher;
    private KsLabel mLabel;
    private KSUtils.AkMode mAkMode;
    /**
     * Written by each key operation: 0 or SUCCESS's code on success, otherwise an Outcome error
     * code, except that exportPublicKey uses 1 for a missing key; wrapping and unwrapping leave it
     * untouched.
     */
    public int statusCode = 0;

    public KsUafCryptoLayer(Context context,
                            IMatcher matcher,
                            KSUtils.AkMode akMode,
                            IAuthenticatorDescriptor descriptor) {
        mContext = context;
        mMatcher = matcher;
        mAkMode = akMode;

        // Selection may generate and delete a temporary KeyStore key and write a cached label, so
        // constructing this layer has side effects.
        mLabel = KsLabel.select(mContext, akMode, descriptor);
    }


    @Override
    public byte[] exportPublicKey(byte[] keyHandle) {
        try {
            Logger.i(TAG, "Export public key");
            statusCode = 0;
            final byte[] publicKey = KSUtils.exportPublicKey(keyHandle);
            if (null == publicKey) {
                // A null export without an exception is reported as status 1, not as an Outcome
                // code.
                statusCode = 1;
            }
            Logger.i(TAG, "Key export completed");
            return publicKey;
        } catch (final Exception e) {
            Logger.e(TAG, "Exception caught", e);
            statusCode = Outcome.FAILURE.getCalErrorCode();
            return null;
        }
    }

    @Override
    public byte[] signData(byte[] keyHandle,
                           byte[] bytesToSign,
                           Map<IAuthenticatorKernel.AKDataKeys, Object> additionalParams,
                           Signature signObject) {
        Logger.i(TAG, "Begin Sign command");
        statusCode = Outcome.SUCCESS.getCalErrorCode();

        // With no data to sign, a zero-filled array of the algorithm's signature size is returned
        // with success status, before the key handle is even checked.
        if (bytesToSign == null)
            return ByteBuffer.allocate(mLabel.getAlg().getSignatureSize()).array();

        if (keyHandle == null) {
            Logger.e(TAG, "No key handle for signing");
            statusCode = Outcome.FAILURE.getCalErrorCode();
            return null;
        }
        String keyAlias = new String(keyHandle, Charsets.utf8Charset);

        byte[] signature;
        try {
            try {
                final Signature signObj;
                // A caller-supplied Signature is used as is; otherwise one is initialised here
                // from the alias.
                if (null == signObject) {
                    signObj = KSUtils.initSignature(mLabel.getAlg(), keyAlias);
                } else {
                    signObj = signObject;
                }
                signature = KSUtils.signData(signObj, mLabel.getAlg(), bytesToSign);
            } catch (InvalidKeyException e) {
                Logger.w(TAG, "Signing has failed", e);
                statusCode = Outcome.CMD_NOT_SUPPORTED.getCalErrorCode();
                // The instanceof test is guarded by the API level because
                // KeyPermanentlyInvalidatedException exists only from API 23; on older devices
                // every InvalidKeyException stays CMD_NOT_SUPPORTED.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && e instanceof KeyPermanentlyInvalidatedException) {
                    statusCode = Outcome.KEY_DISAPPEARED_PERMANENTLY.getCalErrorCode();
                }
                return null;
            }

            if (null == signature) {
                Logger.d(TAG, "Data Signing call to KeyStoreCallback failed ");
                statusCode = Outcome.FAILURE.getCalErrorCode();
                return null;
            }

        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException is treated as a malformed key handle and maps to
            // CMD_NOT_SUPPORTED; any other failure maps to FAILURE.
            Logger.d(TAG, "Data Signing call to KeyStoreCallback failed. Invalid KeyHandle");
            statusCode = Outcome.CMD_NOT_SUPPORTED.getCalErrorCode();
            return null;
        } catch (Exception e) {
            Logger.e(TAG, "signData failed.", e);
            statusCode = Outcome.FAILURE.getCalErrorCode();
            return null;
        }

        // Runs only after a successful signature; additionalParams must be non-null and mutable
        // here, because this put sits outside the try blocks.
        additionalParams.put(IAuthenticatorKernel.AKDataKeys.KSATTESTATIONX509, KSUtils.getAttestationChain(keyAlias));
        Logger.i(TAG, "Sign Command completed");
        return signature;
    }

    @Override
    public OutParams verifyUser(byte[] keyHandle,
                                boolean bNoNewOnly,
                                Map<IAuthenticatorKernel.AKDataKeys, Object> additionalParams) {
        Logger.i(TAG, "Begin verifyUser command");
        OutParams result;
        try {
            final Signature signature;
            // In fingerprint mode the matcher needs a Signature already bound to the key, so a
            // missing handle fails early with PARAMS_INVALID; other modes pass null.
            if (mAkMode == KSUtils.AkMode.FP) {
                if (keyHandle == null) {
                    throw new AsmException(Outcome.PARAMS_INVALID, "No key handle for signing");
                }
                signature = KSUtils.initSignature(mLabel.getAlg(), new String(keyHandle, Charsets.utf8Charset));
            } else {
                signature = null;
            }
            // Inside performMatcherOperation, bNoNewOnly selects matcher register instead of
            // authenticate; any non-success match result comes back here as an AsmException.
            result = performMatcherOperation(signature, bNoNewOnly, additionalParams);
            statusCode = Outcome.SUCCESS.getCalErrorCode();
            Logger.i(TAG, "End verifyUser command");
            return result;
        } catch (final InvalidKeyException e) {
            Logger.w(TAG, "verifyUser has failed", e);
            statusCode = Outcome.FAILURE.getCalErrorCode();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && e instanceof KeyPermanentlyInvalidatedException) {
                statusCode = Outcome.KEY_DISAPPEARED_PERMANENTLY.getCalErrorCode();
            }
        } catch (final AsmException e) {
            Logger.e(TAG, "verifyUser has failed", e);
            statusCode = e.error().getCalErrorCode();
        } catch (final Exception e) {
            Logger.e(TAG, "verifyUser has failed", e);
            statusCode = Outcome.FAILURE.getCalErrorCode();
        }
        // Every failure path falls through to a null result with statusCode already set.
        return null;
    }

    @Override
    public byte[] generateKey(Map<IAuthenticatorKernel.AKDataKeys, Object> additionalParams) {

        // Without an enrolled user no key is made: the matcher register flow still runs with an
        // uninitialised SHA256withECDSA Signature, its errors are only logged, and the call always
        // ends with USER_NOT_ENROLLED and null.
        if ( mMatcher.isUserEnrolled().equals( IMatcher.EnrollState.NOT_ENROLLED ) ) {
            try {
                performMatcherOperation(Signature.getInstance("SHA256withECDSA"), true, additionalParams);
            } catch ( final AsmException e ) {
                Logger.e(TAG, e.getMessage(), e);
            } catch (final Exception e) {
                Logger.e(TAG, "Failed to perform matcher operation.", e);
            }
            statusCode = Outcome.USER_NOT_ENROLLED.getCalErrorCode();
            return null;
        }

        try {
            Logger.i(TAG, "Begin Key generation");
            // The attestation challenge may be absent, in which case null is passed to key
            // generation; a value of another type throws ClassCastException and ends as FAILURE.
            final byte[] attChallenge = (byte[])additionalParams.get(IAuthenticatorKernel.AKDataKeys.KSATTESTATIONCHALLENGE);
            String keyAlias = KSUtils.generateKeyStoreKeyPair(mLabel.getAlg(), mContext, mAkMode, attChallenge);

            if (null == keyAlias) {
                Logger.e(TAG, "KeyGeneration failed.");
                statusCode = Outcome.FAILURE.getCalErrorCode();
                return null;
            }

            byte[] keyAliasBytes = keyAlias.getBytes(Charsets.utf8Charset);
            // The key handle is a little-endian two-byte length, then the alias bytes, then a zero
            // byte that ByteBuffer.allocate already supplies; for a 3-byte alias the buffer is 6
            // bytes and the length field holds 4.
            ByteBuffer kh = ByteBuffer.allocate(2 + keyAliasBytes.length + 1);  // +1 for a trailing zero byte
            kh.order(ByteOrder.LITTLE_ENDIAN);
            kh.putShort((short) (keyAliasBytes.length+1)) ;            // length includes the trailing zero byte
            kh.put(keyAliasBytes);

            statusCode = Outcome.SUCCESS.getCalErrorCode();
            Logger.i(TAG, "End Key generation");
            return kh.array();
        } catch (final Exception e) {
            Logger.e(TAG, "KeyGeneration failed.", e);
            statusCode = Outcome.FAILURE.getCalErrorCode();
            return null;
        }
    }

    /**
     * Returns the CAL identifier of the label's algorithm and does not touch statusCode.
     */
    public byte getInfo() {
        Logger.i(TAG, "Selected algorithm type is: " + this.getLabel());
        return mLabel.getAlg().getCalId();
    }

    @Override
    public void removeKey(byte[] keyHandle) {
        try {
            Logger.i(TAG, "Begin remove key.");
            // The whole handle is taken as the UTF-8 alias; a null handle fails inside the try and
            // is reported as FAILURE.
            KSUtils.removeKey(new String(keyHandle, Charsets.utf8Charset));
            statusCode = 0;
        } catch (Exception e) {
            Logger.e(TAG, "removeKey failed.", e);
            statusCode = Outcome.FAILURE.getCalErrorCode();
        }
    }

    @Override
    public int wrapGetLength(int lenToWrap) {
        Logger.i(TAG, "wrapGetLength");

        // Mirrors wrapObjectStatic: before API 23 only the one-byte prefix is added, so 100 bytes
        // become 101; from API 23 a fixed 29 bytes are added, so 100 become 129.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return lenToWrap + 1;                               // prefix 1 byte
        } else {
            return lenToWrap + 16 + 13;
        }
    }

    @Override
    public int unwrapGetLength(int totalLen, byte prefixByte) {
        Logger.i(TAG, "unwrapGetLength");

        int ret = totalLen;
        // The prefix byte selects the overhead: 0x81 removes 1 byte and 0x80 removes 13, so 129
        // with 0x80 gives 116; any other prefix leaves the length unchanged.
        if (prefixByte == (byte) 0x81) {
            ret -= 1;
        }
        else if (prefixByte == (byte) 0x80 ) {
            ret -= 1;
            ret -= 12;
        }
        return ret;
    }

    @Override
    public byte[] wrapObject(byte[] objToWrap) {
        try {
            // Any exception becomes a null result, and statusCode is not changed.
            return wrapObjectStatic(objToWrap);
        } catch (final Exception e) {
            Logger.e(TAG, "wrapObject failed.", e);
            return null;
        }
    }

    public static byte[] wrapObjectStatic(byte[] objToWrap) {
        Logger.i(TAG, "wrapObject");

        // Before API 23 the object is only copied behind a 0x81 prefix so that unwrapObjectStatic
        // can recognise it; from API 23 the work is delegated to KSUtils.wrapObject.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            byte[] wrappedBytes = new byte[objToWrap.length + 1];
            System.arraycopy(objToWrap, 0, wrappedBytes, 1, objToWrap.length);

            wrappedBytes[0] = (byte) 0x81;
            return wrappedBytes;
        } else {
            return KSUtils.wrapObject(objToWrap);
        }
    }

    @Override
    public byte[] unwrapObject(byte[] objToUnwrap)  {
        try {
            return unwrapObjectStatic(objToUnwrap);
        } catch (final Exception e) {
            Logger.e(TAG, "unwrapObject failed.", e);
            return null;
        }
    }

    public static byte[] unwrapObjectStatic(byte[] objToUnwrap) {
        Logger.i(TAG, "unwrapObject");

        // An empty array throws ArrayIndexOutOfBoundsException here; unwrapObject turns that into
        // null, but callers of this static method see the exception.
        byte prefix = objToUnwrap[0];
        byte[] object = objToUnwrap;
        if ( prefix == (byte) 0x81) {
            object = Arrays.copyOfRange(objToUnwrap, 1, objToUnwrap.length);
        }
        else if ( prefix == (byte) 0x80) {
            object = KSUtils.unwrapObject(objToUnwrap);
        }
        return object;
    }

    @Override
    public String getLabel() {
        return mLabel.name();
    }

    //region private methods

    private OutParams performMatcherOperation(final Signature signature, final boolean bNoNewOnly, final Map<IAuthenticatorKernel.AKDataKeys, Object> additionalParams) {
        // A null additionalParams or matcher, a missing MATCHER_IN_PARAMS entry, or an entry of
        // the wrong type each raise an AsmException with FAILURE.
        if (null == additionalParams) {
            throw new AsmException(Outcome.FAILURE, "Additional parameters for the request is null.");
        } else if (null == mMatcher) {
            throw new AsmException(Outcome.FAILURE, "Matcher object is null.");
        }

        final IMatcher.MatcherInParams matcherInParams;
        try {
            matcherInParams = (IMatcher.MatcherInParams) additionalParams.get(IAuthenticatorKernel.AKDataKeys.MATCHER_IN_PARAMS);
            if (null == matcherInParams) {
                throw new AsmException(Outcome.FAILURE, "MatcherInParams is null.");
            }
        } catch (final ClassCastException e) {
            throw new AsmException(Outcome.FAILURE, "MatcherInParams class is incorrect.", e);
        }

        final IMatcher.MatcherInParams params;
        // Fingerprint mode copies the caller's matcher inputs into a KSMatcherInParams that also
        // carries the key-bound Signature; other modes pass the caller's object through unchanged.
        if (mAkMode == KSUtils.AkMode.FP) {
            params = new KSMatcherInParams()
                    .setCustomUI(matcherInParams.getCustomUI())
                    .setAntihammeringCallback(matcherInParams.getAntiHammeringCallback())
                    .setFinalChallenge(matcherInParams.getFinalChallenge())
                    .setTransText(matcherInParams.getTransText())
                    .setSignatureObject(signature)
                    .setExtensions(matcherInParams.getExtensions());
        } else {
            params = matcherInParams;
        }

        final OutParams out;
        if (bNoNewOnly) {
            out = (OutParams) mMatcher.register(params);
        } else {
            out = (OutParams) mMatcher.authenticate(params);
        }

        // Any match result other than success is raised as an AsmException carrying that Outcome,
        // which verifyUser turns into statusCode.
        final Outcome resultCode = IMatcher.RESULT.fromResult(out.getMatchResult());
        if (resultCode != Outcome.SUCCESS) {
            throw new AsmException(resultCode);
        }
        return out;
    }

    //endregion
}
