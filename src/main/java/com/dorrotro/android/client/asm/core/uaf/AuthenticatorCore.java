package com.dorrotro.android.client.asm.core.uaf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.garletra.android.framework.tm.core.prov.CryptoModule;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dorrotro.android.asmsdk_uaf.R;
import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.api.AuthenticatorInfo;
import com.dorrotro.android.client.asm.api.uaf.json.ASMResponse;
import com.dorrotro.android.client.asm.api.uaf.json.AuthenticateIn;
import com.dorrotro.android.client.asm.api.uaf.json.AuthenticateOut;
import com.dorrotro.android.client.asm.api.uaf.json.DeregisterIn;
import com.dorrotro.android.client.asm.api.uaf.json.Extension;
import com.dorrotro.android.client.asm.api.uaf.json.GetRegistrationsOut;
import com.dorrotro.android.client.asm.api.uaf.json.RegisterIn;
import com.dorrotro.android.client.asm.api.uaf.json.RegisterOut;
import com.dorrotro.android.client.asm.api.uaf.json.Version;
import com.dorrotro.android.client.asm.authenticator.KsUafAuthenticatorKernel;
import com.dorrotro.android.client.asm.core.GetInfoParams;
import com.dorrotro.android.client.asm.core.MatcherParamsHelper;
import com.dorrotro.android.client.asm.core.TransactionActivity;
import com.dorrotro.android.client.asm.core.shared.DescriptorLoader;
import com.dorrotro.android.client.asm.extensions.KeyAttestation;
import com.dorrotro.android.client.asm.sdk.IAKSelector;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.ProtocolType;
import com.dorrotro.android.client.asm.sdk.UVTMatcherOutParams;
import com.dorrotro.android.client.extension.ExtensionManager;
import com.dorrotro.android.client.extension.IExtensionProcessor;
import com.dorrotro.android.client.utils.ActivityStarter;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.JsonObjectAdapter;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;
import com.dorrotro.android.client.utils.TypeConverter;
import com.dorrotro.android.uaf.asmcore.AKProcessor;
import com.dorrotro.android.uaf.asmcore.AuthenticatorDatabase;
import com.dorrotro.android.uaf.asmcore.AuthenticatorDatabaseFactory;
import com.dorrotro.android.uaf.asmcore.SelectFromDialogActivity;
import com.dorrotro.android.uaf.asmcore.TLVCommandEncoder;
import com.dorrotro.android.uaf.extensions.ExtensionList;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Common flow of register, authenticate and deregister. Get the list of authenticators, select one
 * and invoke its API (enroll, verify, register, authenticate, deregister). Process errors and
 * organize the resulting data.
 */
public class AuthenticatorCore {
    private final static String TAG = AuthenticatorCore.class.getSimpleName();

    protected Context mContext = null;

    protected IAuthenticatorDescriptor mAuthDx = null;
    protected AuthenticatorDatabase mAuthenticatorDb = null;
    protected AKProcessor mAkProcessor = null;
    protected AKProcessor.AkAuthnrInfo mInfo = null;
    protected byte[] mCallerID = null;
    protected byte[] mPersonaID = null;
    protected TCDisplayResponse tTCDisplayResponse = null;
    private AntiHammering mAntihammering = null;

    public AuthenticatorCore() {
    }

    public AuthenticatorCore(IAuthenticatorDescriptor authDx) {
        mAuthDx = authDx;
    }

    private IMatcher mAuthMatcher = null;
    private ExtensionManager mExtManager = null;
    private Gson mGson = JsonObjectAdapter.GsonBuilder().create();
    private IAuthenticatorKernel mAuthenticatorKernel = null;
    private boolean mShowWhenLocked = false;

    /**
     * URL-safe alphabet, no padding and no line breaks, shared by caller IDs, key handles, key IDs
     * and the AK config. For example, 32 bytes encode to 43 characters.
     */
    protected static final int BASE64_ENCODING = Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE;

    // Load the authenticator descriptor classes.
    public void initialize(Context context) {
        Logger.i(TAG, "initialize");
        mContext = context;
        // The matcher is loaded first because the AK selector is built from it.
        mAuthMatcher = DescriptorLoader.loadAuthenticatorUIFromClassName(mAuthDx.getMatcherClass(), mContext, ProtocolType.UAF);

        IAKSelector akSelector = DescriptorLoader.loadAKSelectorFromClassName(mAuthMatcher, mAuthDx, context, ProtocolType.UAF);
        IAuthenticatorDescriptor.AAIDInfo aaidInfo = akSelector.getAAIDInfo();
        // Without an AAID selected by the selector there is no AK to talk to, so initialization
        // fails.
        if (aaidInfo == null) {
            throw new AsmException(Outcome.FAILURE, "LoadAKSelector failed. No AAID Selected");
        }
        mAuthenticatorKernel = akSelector.getAuthenticatorKernel();
        mAkProcessor = new AKProcessor(mAuthenticatorKernel);
        mInfo = mAkProcessor.getAKInfo(aaidInfo.aaid);
        String aaid = mInfo.generalInfo.aaid;
        mAuthenticatorDb = AuthenticatorDatabaseFactory.createAuthenticatorStore(mInfo.generalInfo.isRoamingAuthenticator, aaid, new CryptoModule(aaid, context), context, mAkProcessor);

        if (mAuthenticatorKernel instanceof KsUafAuthenticatorKernel) {
            Logger.i(TAG, "Checking the Authenticator Database");
            // A database that the kernel rejects as inconsistent is erased instead of being used.
            if (!((KsUafAuthenticatorKernel)mAuthenticatorKernel).checkDatabase(mAuthenticatorDb)) {
                Logger.w(TAG, "Erasing the Authenticator Database");
                mAuthenticatorDb.eraseDatabase();
            }
        }

        // Store the authenticator index to be used in AK processing
        mAuthenticatorDb.setAuthenticatorIndex(mInfo.generalInfo.authenticatorIndex);

        // Fields the descriptor or kernel decides override what the AK reports.
        mInfo.generalInfo.userVerification = AuthenticatorInfo.UserVerification.getUafValue(mAuthDx.getUserVerification());
        mInfo.generalInfo.attachmentHint = IAuthenticatorKernel.AttachmentHint.getUafValue(mAuthenticatorKernel.getAttachmentHint());
        mInfo.generalInfo.hasSettings = mAuthDx.hasSettings();
        mInfo.generalInfo.isUserEnrolled = isUserEnrolled();

        // Encode the image
        Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), mAuthDx.getIcon());
        // A missing icon is logged but does not stop initialization; the icon field is then left
        // unset.
        if(bm != null) {
            ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
            byte[] bytesImage= byteArrayBitmapStream.toByteArray();
            // This is a data URI using the standard Base64 alphabet with padding and no line
            // breaks.
            mInfo.generalInfo.icon = "data:image/png;base64," + Base64.encodeToString(bytesImage, Base64.NO_WRAP);
        } else {
            Logger.e(TAG, "Failed to find authenticator icon resource");
        }
        Logger.d(TAG, "Authenticator info:\n" + mInfo.generalInfo);

        getPersonaID();

        // Create a new AntiHammering instance
        if(!mInfo.generalInfo.isRoamingAuthenticator) {
            mAntihammering = new AntiHammering(mAuthenticatorDb, null, true, this);
        }

        // Validate the stored user registrations
        if(!mInfo.generalInfo.isRoamingAuthenticator) {
            mAuthenticatorDb.validateUserRegistrations(mAuthMatcher);
        }

        ArrayList<IExtensionProcessor> processors = new ArrayList<>();
        ArrayList<String> extensionList = mAuthDx.getExtensionProcessors();
        try {
            if(extensionList != null) {
                for(String className : extensionList) {
                    Class<?> extensionClass = Class.forName(className);
                    Constructor<?> constructor = extensionClass.getConstructor();
                    processors.add((IExtensionProcessor)constructor.newInstance());
                }
            }
        } catch(Exception ex) {
            throw new IllegalArgumentException("Failed to initialize the extension processor", ex);
        }
        // KeyAttestation is always appended after the configured processors.
        processors.add(new KeyAttestation(mContext));

        //Add supported extensions
        mExtManager = new ExtensionManager(processors);
    }

    /**
     * Query the calling application to determine the caller ID as a SHA-256 hash of its
     * signing certificate.
     * @param context:  An application context
     * @param callerPackageName:  The package name of the calling application
     * @return caller ID for the application
     */
    public byte[] getCallerID(Context context, String callerPackageName) {
        byte[] callerID = null;

        try {

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(callerPackageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;

            // Only the first signer certificate is hashed. If there are no signatures or the
            // lookup fails, null is returned.
            if (signatures != null && signatures.length != 0) {
                // SHA-256 yields 32 bytes, which encode to a 43-character caller ID.
                MessageDigest digest = MessageDigest.getInstance("SHA256");
                digest.update(signatures[0].toByteArray());
                callerID = digest.digest();
            }
        } catch (Exception e) {
            Logger.e(TAG, "Failed to get callerId.", e);
        }

        return callerID;
    }

    public com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo getInfo() {
        //Update AK info in case it has changed since we instantiated the authenticator
        AKProcessor.AkAuthnrInfo info = mAkProcessor.getAKInfo(mInfo.generalInfo.aaid);

        mAuthenticatorDb.setAuthenticatorIndex(info.generalInfo.authenticatorIndex);

        //Replace appropriate fields
        mInfo.additionalInfo = info.additionalInfo;
        mInfo.generalInfo.authenticatorIndex = info.generalInfo.authenticatorIndex;
        mInfo.generalInfo.asmVersions = info.generalInfo.asmVersions;
        mInfo.generalInfo.assertionScheme = info.generalInfo.assertionScheme;
        mInfo.generalInfo.authenticationAlgorithm = info.generalInfo.authenticationAlgorithm;
        mInfo.generalInfo.attestationTypes = info.generalInfo.attestationTypes;
        mInfo.generalInfo.supportedExtensionIDs = info.generalInfo.supportedExtensionIDs;
        mInfo.generalInfo.isUserEnrolled = isUserEnrolled();
        mInfo.generalInfo.keyProtection =info.generalInfo.keyProtection;
        mInfo.generalInfo.matcherProtection = info.generalInfo.matcherProtection;
        mInfo.generalInfo.isSecondFactorOnly = info.generalInfo.isSecondFactorOnly;
        mInfo.generalInfo.isRoamingAuthenticator = info.generalInfo.isRoamingAuthenticator;
        mInfo.generalInfo.tcDisplay = info.generalInfo.tcDisplay;
        mInfo.generalInfo.tcDisplayContentType = info.generalInfo.tcDisplayContentType;
        mInfo.generalInfo.tcDisplayPNGCharacteristics = info.generalInfo.tcDisplayPNGCharacteristics;
        mInfo.generalInfo.attachmentHint = IAuthenticatorKernel.AttachmentHint.getUafValue(mAuthenticatorKernel.getAttachmentHint());
        // Title and description are read from resources on every call.
        mInfo.generalInfo.description = mContext.getString(mAuthDx.getDescription());
        mInfo.generalInfo.title = mContext.getString(mAuthDx.getTitle());
        return mInfo.generalInfo;
    }

    //region UserVerifyResponse checking, data and difference between matcher type

    private void validateResult(IMatcher.MatcherOutParams matcherOutParams) {
        IMatcher.RESULT result;
        if (matcherOutParams == null) {
            throw new AsmException(Outcome.FAILURE);
        }

        result = matcherOutParams.getMatchResult();
        if (result != IMatcher.RESULT.SUCCESS) {
            throw new AsmException(IMatcher.RESULT.fromResult(result));
        }
    }

    /**
     * This class will contain the results of what we got after asking the authenticator
     * to enroll/verify the user.
     *
     * There's only one of them, and one of the extra result fields are used, depending on
     * the matcher type.
     */
    public static class UserVerifyResponse {
        /**
         * This holds the UAF ASM status code, not the Outcome; setOutcome and getOutcome convert
         * between them.
         */
        public short                                         statusCode;
        public MatcherParamsHelper.AuthenticatorMatcherType  matcherType;
        public byte[]                                        userVerifyToken;  //**< Local KS Authenticator - Userverify Token from Matcher that will be used to sign the challenge in AK processing
        public byte[]                                        additionalAKArgument;         //byte array that will be used in AK processing

        // Additional IMatcherOutParams field
        public List<IMatcher.Extension>                      extensions;         // List of extensions data
        public String                                        userID;             // Active enrolled user ID specific to authenticator
        public Byte                                          authIndex;          // Result of authIndex that indicates which authenticator is to be used

        /**
         * Input to IMatcher.authenticate or IMatcher.register
         */
        public IMatcher.MatcherInParams matcherInParams = null;

        public void setOutcome(Outcome outcome) {
            statusCode = outcome.getUafAsmStatusCode();
        }

        public Outcome getOutcome() {
            return Outcome.fromAsmStatusCode(statusCode);
        }
    }

    /**
     * Holds the result of transaction confirmation and the TC token the AK needs for signing.
     */
    private static class TCDisplayResponse {
        private Outcome mOutcome;
        private byte[] tcToken;
        private byte[] additionalAKArgument;    //byte array that will be used in AK processing

        public void setOutcome(Outcome mOutcome) {
            this.mOutcome = mOutcome;
        }

        public Outcome getOutcome() {
            return mOutcome;
        }
    }

    //endregion

    //region User verification, enrolling the user if required

    /**
     * Enrolls the user to the authenticator, asks the user for credentials.
     * @param finalChallenge the random challenge generated by the server
     */
    public UserVerifyResponse enrollUser(byte[] finalChallenge, Activity callerActivity, List<IMatcher.Extension> extensions) {
        Logger.d(TAG, "enrollUser");
        UserVerifyResponse userVerifyResponse = new UserVerifyResponse();
        userVerifyResponse.setOutcome(Outcome.ACCESS_DENIED);
        userVerifyResponse.matcherType = MatcherParamsHelper.getMatcherType(mAuthDx.isAKManagedMatcher(), mInfo.generalInfo.isRoamingAuthenticator, mAuthMatcher);
        userVerifyResponse.matcherInParams = MatcherParamsHelper.createMatcherInParams(userVerifyResponse.matcherType, new GetInfoParams(), finalChallenge, mAntihammering, mInfo.generalInfo.aaid, callerActivity, mAuthenticatorDb.hasRegistrations()).setExtensions(extensions);

        // With an AK-managed matcher, user verification happens inside the AK, so no matcher call
        // is made here.
        if (userVerifyResponse.matcherType == MatcherParamsHelper.AuthenticatorMatcherType.MATCHER_TYPE_AKMANAGED) { // This one doesn't need to fill the response with anything
            userVerifyResponse.setOutcome(Outcome.SUCCESS);
        } else {
            IMatcher.MatcherOutParams matcherOutParams = mAuthMatcher.register(userVerifyResponse.matcherInParams);

            // This validates result and stops execution with error code if the error is fatal
            validateResult(matcherOutParams);

            userVerifyResponse.setOutcome(Outcome.SUCCESS);
            userVerifyResponse.additionalAKArgument = null;
            userVerifyResponse.extensions = matcherOutParams.getExtensions();
            userVerifyResponse.authIndex = matcherOutParams.getAuthIndex();
            if(matcherOutParams.getUserID() != null) {
                // Base64.DEFAULT may insert line breaks. register decodes this with DEFAULT again
                // before storing it.
                userVerifyResponse.userID = Base64.encodeToString(matcherOutParams.getUserID(), Base64.DEFAULT);
            }

            // The cast is valid only for the UVT matcher type. The token is later passed to the AK
            // to sign the challenge.
            if(userVerifyResponse.matcherType == MatcherParamsHelper.AuthenticatorMatcherType.MATCHER_TYPE_UVT) {
                userVerifyResponse.userVerifyToken = ((UVTMatcherOutParams)matcherOutParams).getUVT();
            }
        }

        return userVerifyResponse;
    }

    /**
     * Verifies the user, and has to do the TC stuff.
     *
     * @param transactionText   the text shown on transaction confirmation UI.
     * @param finalChallenge    the random challenge generated by the server
     * @return UserVerifyResponse containing one of required user verification data
     */
    public UserVerifyResponse verifyUser(String transactionContentType, String transactionText, String appID, byte[] finalChallenge, Activity callerActivity, List<IMatcher.Extension> extensions) {
        Logger.d(TAG, "verifyUser");
        UserVerifyResponse userVerifyResponse = new UserVerifyResponse();
        userVerifyResponse.setOutcome(Outcome.ACCESS_DENIED);

        if(transactionText != null) {
            // None rejects any transaction. Default shows the confirmation UI, and a non-SUCCESS
            // result returns ACCESS_DENIED, or CANCELED when the user cancelled. Custom shows no
            // UI and builds the TC token directly from the decoded text.
            switch(mAuthDx.getTransactionUIType()) {
                case None:
                    throw new AsmException(Outcome.ACCESS_DENIED, "The authenticator doesn't support transaction confirmation");
                case Default: {
                    tTCDisplayResponse = showTCDisplay(transactionContentType,transactionText, finalChallenge, appID, mShowWhenLocked);
                    if (tTCDisplayResponse.getOutcome() != Outcome.SUCCESS) {
                        if(tTCDisplayResponse.getOutcome() == Outcome.CANCELED) {
                            userVerifyResponse.setOutcome(Outcome.CANCELED);
                        }
                        return userVerifyResponse;
                    }
                    break;
                }
                case Custom: {
                    tTCDisplayResponse = new TCDisplayResponse();
                    tTCDisplayResponse.setOutcome(Outcome.SUCCESS);

                    byte[] byteTCText = Base64.decode(transactionText, BASE64_ENCODING);
                    // Empty decoded text returns with the ACCESS_DENIED outcome set at the top.
                    if(byteTCText.length == 0) {
                        Logger.e(TAG, "No transaction text to display");
                        tTCDisplayResponse.setOutcome(Outcome.FAILURE);
                        return userVerifyResponse;
                    }

                    tTCDisplayResponse.tcToken = mAkProcessor.prepareTCToken(byteTCText, finalChallenge);
                    break;
                }
            }
        }
        GetInfoParams getInfoParams = new GetInfoParams(transactionText, null);

        userVerifyResponse.matcherType = MatcherParamsHelper.getMatcherType(mAuthDx.isAKManagedMatcher(), mInfo.generalInfo.isRoamingAuthenticator, mAuthMatcher);
        userVerifyResponse.matcherInParams = MatcherParamsHelper.createMatcherInParams(
                userVerifyResponse.matcherType,
                getInfoParams,                   // matcherCmdParams: GetInfoParams or TCParams
                finalChallenge,
                mAntihammering,
                mInfo.generalInfo.aaid,
                callerActivity, mAuthenticatorDb.hasRegistrations()).setExtensions(extensions);

        //If it is AKManaged matcher let the user verify there, so just return success
        if (userVerifyResponse.matcherType == MatcherParamsHelper.AuthenticatorMatcherType.MATCHER_TYPE_AKMANAGED) { // This one doesn't need to fill the response with anything
            userVerifyResponse.setOutcome(Outcome.SUCCESS);
        } else {
            IMatcher.MatcherOutParams matcherOutParams = mAuthMatcher.authenticate(userVerifyResponse.matcherInParams);

            // This validates result and stops execution with error code if the error is fatal
            validateResult(matcherOutParams);

            userVerifyResponse.setOutcome(Outcome.SUCCESS);
            userVerifyResponse.additionalAKArgument = null;
            userVerifyResponse.extensions = matcherOutParams.getExtensions();
            userVerifyResponse.authIndex = matcherOutParams.getAuthIndex();

            if(matcherOutParams.getUserID() != null) {
                userVerifyResponse.userID = Base64.encodeToString(matcherOutParams.getUserID(), Base64.DEFAULT);
            }

            if (userVerifyResponse.matcherType == MatcherParamsHelper.AuthenticatorMatcherType.MATCHER_TYPE_UVT) {
                userVerifyResponse.userVerifyToken = ((UVTMatcherOutParams)matcherOutParams).getUVT();
            }
        }

        return userVerifyResponse;
    }
    //endregion

    /**
     * Display picker for index (username) selection.
     *
     * @param usernameList String[] list of usernames to select from
     * @return returns String username
     */
    private Username displayUsernamePicker(List<Username> usernameList) {
        ArrayList<String> usernameAL = new ArrayList<>();

        for(Username username : usernameList) {
            usernameAL.add(username.username);
        }

        // A new task is required because the activity is started from a Context, not an Activity.
        Intent intent = new Intent(mContext, SelectFromDialogActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putStringArrayListExtra("DIALOGLIST", usernameAL);
        intent.putExtra("DIALOGTITLEID", mContext.getString(R.string.nnl_asmsdk_uaf_select_user));
        intent.putExtra("KEY_SHOW_WHEN_LOCKED", mShowWhenLocked);

        String username = (String) ActivityStarter.startActivityForResult(mContext, intent, null, 0);

        // Returns the first object with the chosen name, or null on cancel or when nothing
        // matches.
        if(username != null) {
            for(Username usernameObj : usernameList) {
                if(usernameObj.username.equals(username)) {
                    return usernameObj;
                }
            }
        }

        return null;
    }

    /**
     * Asks matcher whether the user is enrolled for this authenticator.
     *
     * @return true if user is already enrolled, false otherwise. May throw
     * AsmException on internal errors.
     */
    public boolean isUserEnrolled() {
        switch(mAuthMatcher.isUserEnrolled()) {
            case ENROLLED:
                return true;
            case NOT_ENROLLED:
                return false;
            case UNAVAILABLE:
                // When the matcher cannot tell, a roaming authenticator counts as enrolled, and a
                // local one does only if it has registrations.
                return mInfo.generalInfo.isRoamingAuthenticator || mAuthenticatorDb.hasRegistrations();
            default:
                // An enrollment state this switch does not list fails loudly instead of being
                // treated as enrolled.
                throw new IllegalArgumentException();
        }
    }

    public ASMResponse openSettings() {
        ASMResponse asmResponse = new ASMResponse();

        // Settings open only for local authenticators whose matcher is not AK-managed. Either way
        // the response is SUCCESS.
        if(!mInfo.generalInfo.isRoamingAuthenticator && MatcherParamsHelper.getMatcherType(mAuthDx.isAKManagedMatcher(), mInfo.generalInfo.isRoamingAuthenticator, mAuthMatcher) != MatcherParamsHelper.AuthenticatorMatcherType.MATCHER_TYPE_AKMANAGED) {
            mAuthMatcher.settings(MatcherParamsHelper.createMatcherManageInParams(mAuthMatcher, mAntihammering, mInfo.generalInfo.aaid));
        }

        asmResponse.setOutcome(Outcome.SUCCESS);

        return asmResponse;
    }

    /**
     * Displays transaction confirmation text and generates a TC token.
     * @param tcText:  The text to be displayed.
     * @return response data object.
     */
    public TCDisplayResponse showTCDisplay(String contentType, String tcText, byte[] finalChallenge, String appID, boolean showWhenLocked) {
        TCDisplayResponse response = new TCDisplayResponse();
        response.setOutcome(Outcome.FAILURE);

        Intent intent = new Intent(mContext, TransactionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("TRANSACTION", tcText);
        intent.putExtra("TRANSACTION_TYPE", contentType);
        intent.putExtra("KEY_SHOW_WHEN_LOCKED", showWhenLocked);

        Outcome showTCDisplayResult = (Outcome) ActivityStarter.startActivityForResult(mContext, intent, null, 0);

        // A null result is FAILURE. Any non-SUCCESS result counts as a cancel.
        if (showTCDisplayResult != null ) {
            if(showTCDisplayResult == Outcome.SUCCESS) {
                response.setOutcome(Outcome.SUCCESS);
            } else {
                response.setOutcome(Outcome.CANCELED);
                return response;
            }
        } else {
            return response;
        }

        byte[] byteTCText = Base64.decode(tcText, BASE64_ENCODING);
        // A token is only made for text that decodes to at least one byte.
        if (byteTCText.length == 0) {
            Logger.e(TAG, "Nothing to display");
            response.setOutcome(Outcome.FAILURE);
            return response;
        }

        response.tcToken = mAkProcessor.prepareTCToken(byteTCText, finalChallenge);

        return response;
    }

    private byte[] getASMToken() {
        String asmTokenB64 = mAuthenticatorDb.getASMToken();
        byte[] asmToken = null;

        // The first local operation creates a 32-byte random token and persists it, so later calls
        // reuse the same value. A roaming authenticator with no stored token gets null.
        if (asmTokenB64 == null) {
            if (!mInfo.generalInfo.isRoamingAuthenticator) {
                Logger.d(TAG, "Not roaming authenticator setting ASMToken");
                // 32 bytes encode to 43 characters in the unpadded URL-safe form.
                asmToken = new byte[32];
                RANDOM.nextBytes(asmToken);
                asmTokenB64 = Base64.encodeToString(asmToken, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
                mAuthenticatorDb.storeASMToken(asmTokenB64);
            }
        } else {
            asmToken = Base64.decode(asmTokenB64, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        }

        return asmToken;
    }

    public long getReferenceID() {
        return mInfo.generalInfo.authenticatorIndex;
    }

    /**
     * This method checks for the different ways in which a 'RegisterIn' object can be not valid.
     * Note: It does not check for AppID validation against either Trusted Facet list or
     *       KeyHandle Access token.
     * @param registerIn: the 'RegisterIn' object that contains all the relevant values for the verification process
     * @return true if the 'RegisterIn' object contains all the correct values, false otherwise
     */
    private boolean isValidRegisterIn(RegisterIn registerIn) {
        // The AppID must be 1 to 512 characters, and the username and finalChallenge must both be
        // non-empty.
        if (registerIn.appID == null || registerIn.appID.equals("") || registerIn.appID.length() > 512
                || registerIn.username == null|| registerIn.username.equals("") || registerIn.finalChallenge == null || registerIn.finalChallenge.equals("")) {
            Logger.e(TAG, "Invalid RegisterIn.");
            return false;
        } else {
            return true;
        }
    }

    //region Register
    private IMatcher.Extension toIMatcherExtension(Extension extension){
        IMatcher.Extension ret = new IMatcher.Extension();
        ret.fail_if_unknown = extension.fail_if_unknown;
        ret.id = extension.id;
        // Extension data is passed to the matcher and AK as UTF-8 bytes.
        ret.data = extension.data.getBytes(Charsets.utf8Charset);
        return ret;
    }

    public ASMResponse register(RegisterIn registerIn, List<Extension> exts, Activity callerActivity, String callerPackageName) {
        Logger.startTimer(TAG, "register");
        RegisterOut out = null;
        mCallerID = getCallerID(mContext, callerPackageName);
        ASMResponse asmResponse = new ASMResponse();

        try {
            if (!isValidRegisterIn(registerIn)) {
                asmResponse.setOutcome(Outcome.ACCESS_DENIED);
                return asmResponse;
            }

            Logger.d(TAG, "AppID for Register: " + registerIn.appID);
            Logger.d(TAG, "AppID for Register in bytes: " + TypeConverter.byteArrayToHexString(registerIn.appID.getBytes(Charsets.utf8Charset)));

            // Every AsmException from here on becomes the response outcome instead of propagating.
            try {
                byte[] finalChallenge = mAkProcessor.prepareFinalChallenge(registerIn.finalChallenge);
                if (finalChallenge == null) {
                    throw new AsmException(Outcome.FAILURE, "Value \"finalChallenge\" is null");
                }

                MessageDigest md = null;
                byte[] ksAttestationChallenge = null;

                try {
                    md = MessageDigest.getInstance("SHA256");
                    // The KS attestation challenge is the SHA-256 of the UTF-8 bytes of the raw
                    // finalChallenge string. It is not derived from the prepared bytes.
                    ksAttestationChallenge = md.digest(registerIn.finalChallenge.getBytes(Charsets.utf8Charset));
                } catch (NoSuchAlgorithmException e) {
                    Logger.e(TAG, "Failed to calculate nonce", e);
                    asmResponse.setOutcome(Outcome.ACCESS_DENIED);
                    return asmResponse;
                }

                mExtManager.start(new ExtensionList(exts), null);

                List<IMatcher.Extension> extensions = new ArrayList<>();
                for (Extension extension : exts) {
                    Logger.i(TAG, "Extension " + extension.id + " will be forwarded to AK");
                    extensions.add(toIMatcherExtension(extension));
                }

                //Enroll the user
                UserVerifyResponse userVerifyResponse = enrollUser(finalChallenge, callerActivity, extensions);

                if (userVerifyResponse.getOutcome() != Outcome.SUCCESS) {
                    Logger.e(TAG, "Failed to enroll user");
                    asmResponse.setOutcome(Outcome.ACCESS_DENIED);
                    return asmResponse;
                }

                Logger.w(TAG, "APPID is expected:"+mInfo.additionalInfo.expectAPPID+"  is RoamingAuthenticator: "+mInfo.generalInfo.isRoamingAuthenticator);

                // The AppID bytes go to the AK only when it expects them or the authenticator is
                // roaming; otherwise null is sent. The non-short-circuit | on two booleans gives
                // the same truth value as ||.
                AKProcessor.AKRequestParams akRequestParams = new AKProcessor.AKRequestParams()
                        .setAuthenticatorIndex(authenticatorIndex(userVerifyResponse))
                        .setAppID(mInfo.additionalInfo.expectAPPID | mInfo.generalInfo.isRoamingAuthenticator ? registerIn.appID.getBytes(Charsets.utf8Charset) : null)
                        .setFinalChallenge(finalChallenge)
                        .setKSAttestationChallenge(ksAttestationChallenge)
                        .setUserName(registerIn.username.getBytes(Charsets.utf8Charset))
                        .setAttestationType(registerIn.attestationType)
                        .setKHAccessToken(mAkProcessor.getKHAccessToken(registerIn.appID, mCallerID,
                                mInfo.generalInfo.isRoamingAuthenticator,
                                getASMToken(),
                                mPersonaID))
                        .setUserVerifyToken(userVerifyResponse.userVerifyToken)
                        .setAdditionalAKArgument(getAuthenticatorConfig())
                        .setMatcherInParams(userVerifyResponse.matcherInParams)
                        .setAuthenticatorDescriptor(mAuthDx)
                        .setMatcherType(userVerifyResponse.matcherType)
                        .setExtensions(extensions)
                        .setCmd(TLVCommandEncoder.TAG_UAFV1_REGISTER_CMD);

                // Process AK command
                AKProcessor.AKResponseParams regOut = mAkProcessor.processAK(akRequestParams);

                // The config the AK returns is saved before its outcome is checked, so it is
                // persisted on failure too.
                saveAuthenticatorConfig(regOut.additionalAKInfoToBeStored);

                if (regOut.getOutcome() != Outcome.SUCCESS) {
                    Logger.e(TAG, "AK failed to register");
                    asmResponse.setOutcome(regOut.getOutcome());
                    // A failed register with no local registrations left resets the stored AK
                    // config for a non-roaming authenticator.
                    if (!mAuthenticatorDb.hasRegistrations() // There is no registration in local storage
                            ) {
                        if (!mInfo.generalInfo.isRoamingAuthenticator) {
                            mAuthenticatorDb.storeAKConfig("");
                        }
                    }

                    return asmResponse;
                }

                // The caller ID is stored with the same encoding that getKeyHandles and
                // deleteRegistration use for lookup. Matching depends on the two agreeing.
                regOut.regToBeStored.callerID = Base64.encodeToString(mCallerID, BASE64_ENCODING);
                regOut.regToBeStored.appID = registerIn.appID;

                //
                // Add the timestamp, so we can use it to figure out which KeyHandle to keep/discard in case
                // of a conflict later.
                //
                regOut.regToBeStored.timeStamp = System.currentTimeMillis();

                if(userVerifyResponse.userID != null && !userVerifyResponse.userID.equals("")) {
                    Logger.d(TAG, "UserID is not null");
                    try {
                        // This decode only checks that the matcher's userID is valid Base64. If it
                        // is not, the resulting INVALID_MESSAGE is caught below and returned as
                        // the outcome.
                        Base64.decode(userVerifyResponse.userID, Base64.DEFAULT);
                        regOut.regToBeStored.userID = userVerifyResponse.userID;
                    } catch (IllegalArgumentException ex) {
                        throw new AsmException(Outcome.INVALID_MESSAGE);
                    }
                }

                // Roaming authenticators keep no local registration records.
                if (!mInfo.generalInfo.isRoamingAuthenticator) {
                    mAuthenticatorDb.addRegistration(regOut.regToBeStored);
                }

                out = new RegisterOut();
                out.assertion = regOut.assertion;
                out.assertionScheme = mInfo.generalInfo.assertionScheme;

                HashMap<IExtensionProcessor.ExtProcParamKey, String> params = new HashMap<>();
                params.put(IExtensionProcessor.ExtProcParamKey.KS_ATTESTATION_KEY, regOut.KSAttestationX509);

                mExtManager.finish(new ExtensionList(asmResponse.exts), params);

                asmResponse.responseData = (JsonObject) mGson.toJsonTree(out);
                asmResponse.setOutcome(Outcome.SUCCESS);
            } catch (AsmException asmEx) {
                if(asmEx.error().equals(Outcome.CANCELED)) {
                    Logger.w(TAG, "User cancelled to register UAF");
                } else {
                    Logger.e(TAG, "Failed to registers UAF credentials.", asmEx);
                }
                asmResponse.setOutcome(asmEx.error());
            } finally {
                // This runs after every path that entered the inner try, including the early
                // returns and exceptions. Invalid input returns before it and skips it.
                mAkProcessor.postProcessAK();
            }
        } finally {
            Logger.endTimer(TAG, "register");
        }

        return asmResponse;
    }
    //endregion

        //region Authenticate


    /**
     * This method checks for the different ways in which an 'AuthenticateIn' object can be not valid.
     * Note: It does not check for AppID validation against either Trusted Facet list or
     *       KeyHandle Access token.
     * @param authenticateIn: the 'AuthenticateIn' object that contains all the relevant values for the verification process
     * @return true if the 'AuthenticateIn' object contains all the correct values, false otherwise
     */
    private boolean isValidAuthenticateIn(AuthenticateIn authenticateIn) {
        // AppID, and finalChallenge have to be filled for register and authenticate operation
        if (authenticateIn.appID == null || authenticateIn.appID.equals("") || authenticateIn.finalChallenge == null || authenticateIn.finalChallenge.equals("")) {
            Logger.e(TAG, "Invalid AuthenticateIn.");
            return false;
        }

        // A second-factor-only authenticator needs at least one key ID from the caller.
        if(mInfo.generalInfo.isSecondFactorOnly && (authenticateIn.keyIDs == null || authenticateIn.keyIDs.size() == 0)) {
            Logger.e(TAG, "keyIDList not provided for 2nd factor authenticator");
            return false;
        }

        return true;
    }

    // Function to generate & display TC, perform user verification and call AK sign
    public ASMResponse authenticate(AuthenticateIn authenticateIn, List<Extension> exts, Activity callerActivity, String callerPackageName) {
        Logger.startTimer(TAG, "authenticate");
        mCallerID = getCallerID(mContext, callerPackageName);
        ASMResponse asmResponse = new ASMResponse();
        boolean signStarted = false;

        try {
            // Check the calling params
            if (!isValidAuthenticateIn(authenticateIn)) {
                asmResponse.setOutcome(Outcome.ACCESS_DENIED);
                return asmResponse;
            }

            //Make sure we are enrolled
            if (!isUserEnrolled()) {
                Logger.e(TAG, "user is not enrolled");
                asmResponse.setOutcome(Outcome.USER_NOT_ENROLLED);
                return asmResponse;
            }

            byte[] finalChallenge = mAkProcessor.prepareFinalChallenge(authenticateIn.finalChallenge);

            if (finalChallenge == null) {
                throw new AsmException(Outcome.FAILURE, "Value \"finalChallenge\" is null");
            }

            mExtManager.start(new ExtensionList(exts), null);

            List<IMatcher.Extension> extensions = new ArrayList<>();
            mShowWhenLocked = false;
            for(Extension extension : exts) {
                Logger.i(TAG, "Extension " + extension.id + " will be forwarded to AK");
                extensions.add(toIMatcherExtension(extension));
                // Show the UI over the lock screen when requested
                if(extension.id.equals("dorrotro.showWhenLocked")) {
                    mShowWhenLocked = true;
                }
            }

            UserVerifyResponse userVerifyResponse = null;
            TCDisplayResponse tcDisplayResponse = null;
            byte[] byteTCText = null;

            // Check if transaction was supplied in Json
            if(authenticateIn.transaction != null && authenticateIn.transaction.size() != 0) {

                AuthenticateIn.Transaction txUaf = null;
                for(AuthenticateIn.Transaction tx : authenticateIn.transaction) {
                    // The first transaction whose content type equals the authenticator's
                    // tcDisplay content type is used. The others are ignored.
                    if(mInfo.generalInfo.tcDisplayContentType.equals(tx.contentType)) {
                        txUaf = tx;
                        break;
                    }
                }

                if(txUaf == null || txUaf.content == null || txUaf.content.equals("")) {
                    throw new AsmException(Outcome.FAILURE,"No proper transaction is found in the request.");
                }

                //Generate & show TC
                userVerifyResponse = verifyUser(txUaf.contentType, txUaf.content, authenticateIn.appID, finalChallenge, callerActivity, extensions);

                if(userVerifyResponse == null) {
                    throw new AsmException(Outcome.FAILURE, "Value \"userVerifyResponse\" is null");
                }

                if(userVerifyResponse.getOutcome() == Outcome.CANCELED) {
                    Logger.e(TAG, "Transaction cancelled by user");
                    asmResponse.setOutcome(Outcome.CANCELED);
                    return asmResponse;
                }

                // verifyUser leaves its TC result in the tTCDisplayResponse field, so this read
                // must follow that call. It is read only in the transaction branch; without a
                // transaction, tcDisplayResponse stays null.
                tcDisplayResponse = tTCDisplayResponse;

                //Base64 decode the transaction content
                if (txUaf.contentType.equals("image/png")) {
                    byteTCText = Base64.decode(txUaf.content, BASE64_ENCODING);
                } else {
                    byteTCText = Base64.decode(txUaf.content.getBytes(Charsets.utf8Charset), BASE64_ENCODING);
                }

                if(byteTCText.length == 0) {
                    Logger.e(TAG, "Nothing to display");
                    asmResponse.setOutcome(Outcome.FAILURE);
                    return asmResponse;
                }
            } else {
                // No transaction: only verify the user
                userVerifyResponse = verifyUser(null, null, null, finalChallenge, callerActivity, extensions);
            }

            if(userVerifyResponse.getOutcome() != Outcome.SUCCESS) {
                Logger.e(TAG, "user not verified");
                asmResponse.setOutcome(Outcome.ACCESS_DENIED);
                return asmResponse;
            }

            //
            // Add ExtensionList from matcher response
            //
            if(userVerifyResponse.extensions != null) {
                extensions.addAll(userVerifyResponse.extensions);
            }

            ArrayList<String> keyHandles = getKeyHandles(authenticateIn);

            // Process AK command
            AKProcessor.AKResponseParams authOut = akSign(byteTCText, tcDisplayResponse, authenticateIn, userVerifyResponse, finalChallenge, extensions, keyHandles);
            // Set only after the first akSign returns. If that call throws, postProcessAK is not
            // run in the finally block.
            signStarted = true;

            // If we don't have the assertion back, the callback returned a list of usernames to authenticate
            if (authOut.assertion == null) {
                if(authOut.usernames.size() == 0) {
                    Logger.e(TAG, "no keyhandle returned");
                    asmResponse.setOutcome(Outcome.ACCESS_DENIED);
                    return asmResponse;
                }

                // A second-factor-only authenticator has to sign from the given key IDs, so a
                // username list is treated as failure.
                if(mInfo.generalInfo.isSecondFactorOnly) {
                    Logger.e(TAG, "no assertion is returned for this second factor authenticator");
                    asmResponse.setOutcome(Outcome.ACCESS_DENIED);
                    return asmResponse;
                }

                // The key handle list is emptied by akSign, so it is refilled with only the chosen
                // handle.
                Username username = selectUsername(authOut.usernames, authenticateIn);

                keyHandles.clear();
                keyHandles.add(username.keyHandle);

                // Process AK command a second time with the registration that was selected
                authOut = akSign(byteTCText, tcDisplayResponse, authenticateIn, userVerifyResponse, finalChallenge, extensions, keyHandles);
            }

            AuthenticateOut authOutStruct = new AuthenticateOut();
            authOutStruct.assertion = authOut.assertion;
            authOutStruct.assertionScheme = mInfo.generalInfo.assertionScheme;

            HashMap<IExtensionProcessor.ExtProcParamKey, String> params = new HashMap<>();
            params.put(IExtensionProcessor.ExtProcParamKey.KS_ATTESTATION_KEY, authOut.KSAttestationX509);

            mExtManager.finish(new ExtensionList(asmResponse.exts), params);

            asmResponse.responseData = (JsonObject)mGson.toJsonTree(authOutStruct);
            asmResponse.setOutcome(Outcome.SUCCESS);
        } catch (AsmException asmEx) {
            switch (asmEx.error()) {
                case CANCELED: {
                    Logger.w(TAG, "User cancelled UAF ASM");
                    break;
                }
                case USER_LOCKOUT: {
                    Logger.w(TAG, "User did too many attempts to authenticate");
                    break;
                }
                default: {
                    Logger.e(TAG, "Failed to authenticate the user with authenticator.", asmEx);
                    break;
                }
            }
            asmResponse.setOutcome(asmEx.error());
        } finally {
            if(signStarted) {
                mAkProcessor.postProcessAK();
            }
            Logger.endTimer(TAG, "authenticate");
        }

        return asmResponse;
    }

    // Collects the keyhandles to be used for signing
    private ArrayList<String> getKeyHandles(AuthenticateIn authenticateIn) {
        ArrayList<String> keyHandles = new ArrayList<>();

        // Roaming authenticators use the caller's key IDs as given, which may be empty. Local ones
        // take handles from DB records filtered by caller, AppID and key IDs, and fail with
        // ACCESS_DENIED when none match.
        if(mInfo.generalInfo.isRoamingAuthenticator) {
            if (authenticateIn.keyIDs != null) {
                keyHandles.addAll(authenticateIn.keyIDs);
            }
        } else {
            String callerID = Base64.encodeToString(mCallerID, BASE64_ENCODING);
            Logger.e(TAG, "Authenticate GetRegistrations for callerID: ." + callerID + " , appID: " + authenticateIn.appID);
            List<AuthenticatorDatabase.RegistrationRecord> regRecords = mAuthenticatorDb.getRegistrations(callerID, authenticateIn.appID, authenticateIn.keyIDs);

            if (regRecords.isEmpty()) {
                Logger.e(TAG, "No registration found.");
                throw new AsmException(Outcome.ACCESS_DENIED);
            }

            // Build the array of keyhandles
            for (AuthenticatorDatabase.RegistrationRecord reg : regRecords) {
                keyHandles.add(reg.keyHandle);
            }

        }

        return keyHandles;
    }

    private byte authenticatorIndex(UserVerifyResponse userVerifyResponse) {
        byte index;
        if(userVerifyResponse.authIndex != null) {
            index = userVerifyResponse.authIndex;
            Logger.i(TAG, "AuthenticatorIndex returned by matcher: " + index);
        } else {
            // The matcher's index wins over the authenticator's own. The narrowing cast keeps the
            // low 8 bits, so 300 would become 44.
            index = (byte)mInfo.generalInfo.authenticatorIndex;
        }
        return index;
    }

    private AKProcessor.AKResponseParams akSign(byte[] byteTCText, TCDisplayResponse tcDisplayResponse, AuthenticateIn authenticateIn, UserVerifyResponse userVerifyResponse, byte[] finalChallenge, List<IMatcher.Extension> extensions, ArrayList<String> keyHandles) {
        Logger.startTimer(TAG, "AK Sign");
        AKProcessor.AKResponseParams authOut = null;

        try {
            AKProcessor.AKRequestParams akRequestParams = new AKProcessor.AKRequestParams();
            akRequestParams.setCmd(TLVCommandEncoder.TAG_UAFV1_SIGN_CMD)
                    .setAppID(mInfo.additionalInfo.expectAPPID | mInfo.generalInfo.isRoamingAuthenticator ? authenticateIn.appID.getBytes(Charsets.utf8Charset) : null)
                    .setKHAccessToken(mAkProcessor.getKHAccessToken(authenticateIn.appID, mCallerID,
                                    mInfo.generalInfo.isRoamingAuthenticator,
                                    getASMToken(),
                                    mPersonaID))
                    .setTransaction(byteTCText)
                    .setTransactionConfirmationToken(tcDisplayResponse != null ? tcDisplayResponse.tcToken : null)
                    .setUserVerifyToken(userVerifyResponse.userVerifyToken)
                    .setAdditionalAKArgument(getAuthenticatorConfig())
                    .setAuthenticatorIndex(authenticatorIndex(userVerifyResponse))
                    .setFinalChallenge(finalChallenge)
                    .setMatcherInParams(userVerifyResponse.matcherInParams)
                    .setAuthenticatorDescriptor(mAuthDx)
                    .setExtensions(extensions)
                    .setMatcherType(userVerifyResponse.matcherType)
                    .setKeyHandles(new ArrayList<>());

            //
            // Loop through the keyHandles in batches no greater than 16
            //
            ArrayList<Username> usernames = new ArrayList<>();
            // Handles are sent to the AK in batches. While more than 16 remain, 15 are taken from
            // the front of the list; the rest, at most 16, go in the final call. For example, 40
            // handles give batches of 15, 15 and 10, and 17 give 15 and 2. Usernames from the
            // earlier batches are added to the result of the final batch.
            while(keyHandles.size() > 16) {
                AKProcessor.AKResponseParams batchOut = processKeyHandles(akRequestParams, keyHandles, 15);
                if (batchOut.getOutcome() != Outcome.SUCCESS) {
                    Logger.e(TAG, "AK failed to sign");
                    throw new AsmException(batchOut.getOutcome());
                } else {
                    usernames.addAll(batchOut.usernames);
                }
            }

            authOut = processKeyHandles(akRequestParams, keyHandles, keyHandles.size());

            if (authOut.getOutcome() != Outcome.SUCCESS) {
                Logger.e(TAG, "AK failed to sign");
                throw new AsmException(authOut.getOutcome());
            }

            authOut.usernames.addAll(usernames);
        } finally {
            Logger.endTimer(TAG, "AK Sign");
        }

        return authOut;
    }

    private Username selectUsername(List<Username> usernames, AuthenticateIn authenticateIn) {
        // Remove duplicate username records and Cleanup of the authenticator
        // (Remove older registration records with the same username)
        Map<String, Username> usernameMap = new HashMap<>();
        // Roaming: a later entry with the same username replaces an earlier one, and nothing is
        // deleted.
        if(mInfo.generalInfo.isRoamingAuthenticator) {
            for (Username userObj : usernames) {
                usernameMap.put(userObj.username, userObj);
            }
        } else {
            // Get a list of the registration records for the related keyhandle and appID
            String callerID = Base64.encodeToString(mCallerID, BASE64_ENCODING);
            List<AuthenticatorDatabase.RegistrationRecord> regRecords = mAuthenticatorDb.getRegistrations(callerID, authenticateIn.appID, authenticateIn.keyIDs);
            //
            // Check to see if we have detected any orphan keys (a key that is still in secure storage, but
            // no longer has an associated record in the registration DB).
            //
            // We will remove any 'orphan' keys we find from the list that we return back up.  That way
            // we will not waste cycles prompting the user for (multiple) username & password input on
            // keys that won't do us any good to use.
            //
            GetNamesToDisplay(usernames, regRecords, usernameMap);
        }

        Username username;
        // More than one distinct username needs a user choice. Cancelling the picker, or picking a
        // name not in the list, gives CANCELED.
        if (usernameMap.size() > 1) {
            ArrayList<Username> alUsername = new ArrayList<>(usernameMap.values());
            username = displayUsernamePicker(alUsername);
            if (username == null) {
                Logger.e(TAG, "user canceled username selection");
                throw new AsmException(Outcome.CANCELED);
            }
        } else {
            // With zero or one distinct username, no picker is shown and the entry for the first
            // returned username is used.
            username = usernameMap.get(usernames.get(0).username);
        }
        return username;
    }

    /**
     * Takes a subset of the original array of KeyHandles & attempts to sign with it.
     *
     * @return AK Output params containing the generated assertion
     */
    private AKProcessor.AKResponseParams processKeyHandles(AKProcessor.AKRequestParams authnrParams, ArrayList<String> keyHandles, int szOfSubset) {
        // This consumes the handles from the front of the caller's list, so the list shrinks by
        // szOfSubset and the akSign loop ends. Each handle is decoded from the URL-safe, unpadded
        // form before it is sent to the AK.
        for (int nIterNumber = 0; nIterNumber < szOfSubset; nIterNumber++) {
            byte[] keyHandle = Base64.decode(keyHandles.get(0), BASE64_ENCODING);
            authnrParams.keyHandles.add(keyHandle);
            keyHandles.remove(0);
        }
        AKProcessor.AKResponseParams authOut = mAkProcessor.processAK(authnrParams);
        // The request object is reused for every batch, so its handle list must be emptied here.
        // Otherwise the next batch would resend these handles.
        authnrParams.keyHandles.clear();

        // The AK config is persisted after every batch. Each AK call then sees the config written
        // by the previous one.
        saveAuthenticatorConfig(authOut.additionalAKInfoToBeStored);
        return authOut;
    }
    //endregion

    //region Get/Delete registrations

    public GetRegistrationsOut getAppRegistrations(String callerID) {
        if(callerID == null || callerID.isEmpty()) {
            throw new IllegalArgumentException("The callerID is invalid");
        }

        List<GetRegistrationsOut.AppRegistration> appRegs = new ArrayList<>();
        Map<String, Integer> appRegsMap = new HashMap<>();
        int j = 0;

        // Local registrations are checked against the matcher before they are listed.
        if(!mInfo.generalInfo.isRoamingAuthenticator) {
            //
            // Validate registrations
            //
            mAuthenticatorDb.validateUserRegistrations(mAuthMatcher);
        }

        GetRegistrationsOut out = new GetRegistrationsOut();
        List<AuthenticatorDatabase.RegistrationRecord>regRecordList = mAuthenticatorDb.getRegistrations(callerID);
        // Key IDs are grouped by AppID in first-seen order. appRegsMap holds each AppID's index in
        // appRegs. For example, (A,k1),(B,k2),(A,k3) gives [A:[k1,k3], B:[k2]].
        for(AuthenticatorDatabase.RegistrationRecord regRecord : regRecordList) {
            Integer i = appRegsMap.get(regRecord.appID);
            if(i == null) {
                appRegsMap.put(regRecord.appID, j);
                appRegs.add(new GetRegistrationsOut.AppRegistration(regRecord.appID, regRecord.keyID));
                j++;
            } else {
                GetRegistrationsOut.AppRegistration regobj = appRegs.get(i);
                regobj.keyIDs.add(regRecord.keyID);
            }
        }

        out.appRegs = appRegs;

        return out;
    }

    /**
     * Deletes the given registration, or all registrations of the caller under the App ID if the
     * keyID is empty.
     */
    public ASMResponse deregister(DeregisterIn deregisterIn, List<Extension> exts, String callerPackageName) {
        Logger.startTimer(TAG, "deregister");
        mCallerID = getCallerID(mContext, callerPackageName);
        ASMResponse asmResponse = new ASMResponse();

        // A null keyID is invalid; an empty keyID means every registration of the caller under the App ID.
        if (deregisterIn.appID == null || deregisterIn.appID.equals("") || deregisterIn.appID.length() > 512 || deregisterIn.keyID == null) {
            Logger.e(TAG, "Invalid DeregisterIn.");
            asmResponse.setOutcome(Outcome.FAILURE);
            Logger.endTimer(TAG, "deregister");
            return asmResponse;
        }

        if (deregisterIn.keyID.equals("")) {
            asmResponse.setOutcome(Outcome.SUCCESS);
            String callerID = Base64.encodeToString(mCallerID, BASE64_ENCODING);
            GetRegistrationsOut out = getAppRegistrations(callerID);
            for (GetRegistrationsOut.AppRegistration appReg : out.appRegs) {
                if (!appReg.appID.equals(deregisterIn.appID)) {
                    continue;
                }
                for (String keyID : appReg.keyIDs) {
                    ASMResponse res;
                    res = deleteRegistration(deregisterIn.appID, keyID, exts);
                    // The overall outcome stays SUCCESS unless some deletion fails; the last
                    // failure seen wins.
                    if (res.getOutcome() != Outcome.SUCCESS) {
                        asmResponse.setOutcome(res.getOutcome());
                    }
                }
            }
        } else {
            asmResponse = deleteRegistration(deregisterIn.appID, deregisterIn.keyID, exts);
        }

        Logger.endTimer(TAG, "deregister");
        return asmResponse;
    }

    public void deregisterAll() {
        ArrayList<Extension>exts = new ArrayList<>();
        for(AuthenticatorDatabase.RegistrationRecord regObj : mAuthenticatorDb.getRegistrations()) {
            deleteRegistration(regObj.appID, regObj.keyID, exts);
        }
    }

    private ASMResponse deleteRegistration(String appID, String keyID, List<Extension> exts) {
        ArrayList<byte[]> keyHandles = null;
        ASMResponse asmResponse = new ASMResponse();

        try {
            if(!mInfo.generalInfo.isRoamingAuthenticator) {
                //
                // See if we can pull an up-to-date list of the keyHandles from the secure storage.
                //

                // Get a list of the registration records for the related keyhandle and appID
                List<String> keyHandleList = new ArrayList<>();
                keyHandleList.add(keyID);
                String callerID = Base64.encodeToString(mCallerID, BASE64_ENCODING);
                List<AuthenticatorDatabase.RegistrationRecord> regRecords = mAuthenticatorDb.getRegistrations(callerID, appID, keyHandleList);
                if (regRecords != null && regRecords.size() > 0) {
                    keyHandles = new ArrayList<>();
                    for (AuthenticatorDatabase.RegistrationRecord reg : regRecords) {
                        keyHandles.add(Base64.decode(reg.keyHandle, BASE64_ENCODING));
                    }
                }
                Logger.e(TAG, "Delete Registration GetRegistrations for callerID: ." + callerID);
                //
                // Now, remove the key from User Database as it will not be possible to use it.
                //
                mAuthenticatorDb.removeRegistration(callerID, appID, keyID);
            }

            //Calling the processAK to process deregister request
            AKProcessor.AKRequestParams akRequestParams = new AKProcessor.AKRequestParams()
                    .setAppID(mInfo.additionalInfo.expectAPPID | mInfo.generalInfo.isRoamingAuthenticator ? appID.getBytes(Charsets.utf8Charset) : null)
                    .setKeyID(Base64.decode(keyID, BASE64_ENCODING))
                    .setKHAccessToken(mAkProcessor.getKHAccessToken(appID, mCallerID,
                            mInfo.generalInfo.isRoamingAuthenticator,
                            getASMToken(),
                            mPersonaID))
                    .setAuthenticatorIndex((byte) mInfo.generalInfo.authenticatorIndex)
                    .setCmd(TLVCommandEncoder.TAG_UAFV1_DEREGISTER_CMD);

            //
            // Pass the keyHandles only if the authenticator needs them to remove a key.
            //
            if(mAuthenticatorKernel.requiresKeyHandleForDereg()) {
                // When the kernel needs handles and no DB record matched, or the authenticator is
                // roaming, this passes null.
                akRequestParams.setKeyHandles(keyHandles);
            }

            mExtManager.start(new ExtensionList(exts), null);

            if (exts.size() > 0) {
                List<IMatcher.Extension> extensions = new ArrayList<>();
                for (Extension extension : exts) {
                    IMatcher.Extension ext = new IMatcher.Extension();
                    ext.fail_if_unknown = extension.fail_if_unknown;
                    ext.id = extension.id;
                    ext.data = extension.data.getBytes(Charsets.utf8Charset);
                    Logger.i(TAG, "Extension " + ext.id + " will be forwarded to AK");
                    extensions.add(ext);
                }
                if (extensions.size() > 0) {
                    akRequestParams.setExtensions(extensions);
                }
            }

            asmResponse.setOutcome(Outcome.SUCCESS);

            AKProcessor.AKResponseParams delReg = null;

            // Any AK failure is rethrown as an AsmException. So this method either returns SUCCESS
            // or throws; it never returns a failed response.
            try {
                delReg = mAkProcessor.processAK(akRequestParams);

                //
                // If it failed, then return a failure result
                //
                if (delReg.getOutcome() != Outcome.SUCCESS) {
                    throw new AsmException(delReg.getOutcome(), "Dereg call to AK failed.");
                }

            } catch (AsmException ake) {
                throw new AsmException(ake.error(), "Dereg call to AK failed.");
            }

            // Once the last local registration is gone, the stored AK config is reset to an empty
            // string for a non-roaming authenticator.
            if (!mAuthenticatorDb.hasRegistrations() // There is no registration in local storage
                    ) {
                if(!mInfo.generalInfo.isRoamingAuthenticator) {
                    mAuthenticatorDb.storeAKConfig("");
                }
            }

        } catch (AsmException e) {
            throw new AsmException(e.error(), "Failed to delete registration.");
        }
        return asmResponse;
    }

    public ASMResponse getRegistrations(String callerPackageName) {
        mCallerID = getCallerID(mContext, callerPackageName);
        String callerID;
        ASMResponse asmResponse = new ASMResponse();

        Outcome returnCode;

        try {
            callerID = Base64.encodeToString(mCallerID, BASE64_ENCODING);
            asmResponse.responseData = (JsonObject)mGson.toJsonTree(getAppRegistrations(callerID));
            // Only AsmException is turned into an outcome; other exceptions propagate.
            returnCode = Outcome.SUCCESS;
        } catch (AsmException e) {
            returnCode = e.error();
            Logger.e(TAG, "Failed to get registrations.", e);
        }

        asmResponse.setOutcome(returnCode);

        return asmResponse;
    }
    //endregion

    //region Authenticator Configuration
    protected byte[] getAuthenticatorConfig() {
        byte[] akConfig = null;

        // Retrieve current AK config
        String akConfigB64 = mAuthenticatorDb.getAKConfig();

        // No config stored in database
        if (akConfigB64 != null) {
            akConfig = Base64.decode(akConfigB64, BASE64_ENCODING);
        } else {
            akConfig = new byte[0];
        }

        return akConfig;
    }

    protected void saveAuthenticatorConfig(byte [] newConfig) {
        // Save the updated information if the authenticator is not roaming
        if (newConfig != null && !mInfo.generalInfo.isRoamingAuthenticator) {
            mAuthenticatorDb.storeAKConfig(Base64.encodeToString(newConfig, BASE64_ENCODING));
        }
    }
    //endregion

    //region Persona ID
    private void getPersonaID() {
    }
    //endregion

    //region Helper classes and functions

    private void GetNamesToDisplay(List<Username> usernames, List<AuthenticatorDatabase.RegistrationRecord> regDbRecords, Map<String, Username> map) {
        List<AuthenticatorDatabase.RegistrationRecord> list = new ArrayList<>();

        AuthenticatorDatabase.RegistrationRecord regDbRecord;

        for (Username user : usernames) {
            // Usernames whose key handle has no record in the registration DB are orphans. They
            // are dropped and never reach the picker.
            regDbRecord = findRecordByKeyHandle(regDbRecords, user.keyHandle);

            if (regDbRecord == null) {
                //
                // This refers to a keyHandle that is no longer in the RegistrationDB! No point
                // in even trying to use this key & to prompt the user for a username & password for it!
                // Just skip this key & do not add it to list that we will return back up.
                //
                continue;
            }

            //
            // See if we haven't previously added this name to the list of valid names
            //
            Username userAlreadyInList = map.get(user.username);
            if (userAlreadyInList == null) {
                // We will add it to the list of valid usernames to return up
                user.timeStamp = regDbRecord.timeStamp;
                map.put(user.username, user);
            } else {
                //
                // We have previously added an entry in the list. See if we can delete the old keyHandle, so we
                // don't have to deal with it in the future.
                //
                if (regDbRecord.timeStamp > userAlreadyInList.timeStamp) {
                    //
                    // The current key is newer. Remove the older entry that we have previously put in the
                    // list, if it still exists in the RegistrationDB.
                    //
                    AuthenticatorDatabase.RegistrationRecord regDbSubsetRec = new AuthenticatorDatabase.RegistrationRecord();
                    AuthenticatorDatabase.RegistrationRecord subsetRecord = findRecordByKeyHandle(regDbRecords, userAlreadyInList.keyHandle);
                    if (subsetRecord != null) {
                        regDbSubsetRec.appID = subsetRecord.appID;
                        regDbSubsetRec.keyID = subsetRecord.keyID;
                        list.add(regDbSubsetRec);
                    }

                    //
                    // Move the current username to the Array that we are returning back up
                    //
                    user.timeStamp = regDbRecord.timeStamp;
                    map.put(user.username, user);
                } else {
                    //
                    // The user that we have previously put in the array list is the newer one, so
                    // we can safely (& knowingly) remove the current, older key.
                    //
                    AuthenticatorDatabase.RegistrationRecord newRegRec = new AuthenticatorDatabase.RegistrationRecord();
                    newRegRec.appID = regDbRecord.appID;
                    newRegRec.keyID = regDbRecord.keyID;
                    list.add(newRegRec);
                }
            }
        }

        // Deleting all duplicate key and corresponding username.
        for (AuthenticatorDatabase.RegistrationRecord rec : list) {
            ASMResponse delRes = deleteRegistration(rec.appID, rec.keyID, new ArrayList<>());
            if (delRes.getOutcome() != Outcome.SUCCESS) {
                Logger.e(TAG, "Database cleanup info: Can't delete old registration");
            }
        }
    }

    private AuthenticatorDatabase.RegistrationRecord findRecordByKeyHandle(List<AuthenticatorDatabase.RegistrationRecord> regDbRecords, String keyHandle) {
        for (AuthenticatorDatabase.RegistrationRecord regDbRecord : regDbRecords) {

            if (regDbRecord.keyHandle.equals(keyHandle)) {
                return regDbRecord;
            }
        }
        return null;
    }

    public static class Username {
        //
        // Class variables
        //
        public String username;
        public String keyHandle;
        public long timeStamp;

        //
        // Constructor
        //
        public Username(String userName, String keyHandle, long timeStamp) {
            this.username = userName;
            this.keyHandle = keyHandle;
            this.timeStamp = timeStamp;
        }
    }

    public boolean hasAsmVersion(Version version) {
        return mInfo.generalInfo.asmVersions.contains(version);
    }
    //endregion

    private static final Random RANDOM = new SecureRandom();
}
