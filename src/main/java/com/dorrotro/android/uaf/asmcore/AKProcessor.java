/*
 * Turns ASM requests into UAFV1TLV commands for one IAuthenticatorKernel and turns the kernel's
 * TLV answers into AuthenticatorInfo and AKResponseParams. getAKInfo must succeed first, because
 * it records the AAID that processAK sends with every later command. Callers build hashed inputs
 * with getKHAccessToken, prepareFinalChallenge and prepareTCToken, all using the kernel's digest,
 * and pass them to processAK through AKRequestParams. Both command paths share sendCommand, which
 * unwraps the response envelope and turns kernel exceptions into AsmException, and statusOf, which
 * reads the status code. Byte results are returned base64url encoded.
 */
package com.dorrotro.android.uaf.asmcore;

import android.util.Base64;

import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.dorrotro.android.client.asm.api.uaf.json.Version;
import com.dorrotro.android.client.asm.core.MatcherParamsHelper;
import com.dorrotro.android.client.asm.core.uaf.AuthenticatorCore;
import com.dorrotro.android.client.asm.sdk.AuthenticatorException;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ASM side of the FIDO UAF authenticator commands: builds the UAFV1TLV commands for an
 * authenticator kernel (GetInfo 0x3401, Register 0x3402, Sign 0x3403, Deregister 0x3404) and
 * reads its responses. Also computes what the ASM hashes for the authenticator: the final
 * challenge hash and the KHAccessToken (FIDO UAF ASM API).
 */
public class AKProcessor {
    private static final String TAG = AKProcessor.class.getSimpleName();
    /**
     * URL-safe alphabet, no '=' padding and no line breaks: 2 bytes encode to 3 characters, not 4.
     */
    private static final int BASE64_ENCODING = Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE;

    private final IAuthenticatorKernel mKernel;
    /**
     * Set only when getAKInfo finds a matching authenticator. It stays null before that, and
     * processAK then sends a null AAID.
     */
    private String mAaid;

    public AKProcessor(IAuthenticatorKernel kernel) {
        mKernel = kernel;
    }

    /**
     * Holds a flag taken from the authenticator type that AuthenticatorInfo has no field for.
     */
    public static class AkAdditionalInfo {
        public boolean expectAPPID;
    }

    public static class AkAuthnrInfo {
        public AuthenticatorInfo generalInfo;
        public AkAdditionalInfo additionalInfo;
    }

    /**
     * Input of one authenticator command. The setters return this for chaining.
     */
    public static class AKRequestParams {
        private short cmd;
        private byte[] appID;
        private byte[] khAccessToken;
        private byte[] transaction;
        private byte[] transactionConfirmationToken;
        private byte[] userVerifyToken;
        private byte[] additionalAKArgument;
        private byte[] finalChallenge;
        private byte[] ksAttestationChallenge;
        private byte[] userName;
        private byte[] keyID;
        private byte authenticatorIndex;
        private short attestationType;
        private IMatcher.MatcherInParams matcherInParams;
        private IAuthenticatorDescriptor authenticatorDescriptor;
        private MatcherParamsHelper.AuthenticatorMatcherType matcherType;
        private List<IMatcher.Extension> extensions;
        /**
         * Public, unlike the other fields, but also set through setKeyHandles. Each handle becomes
         * its own KEYHANDLE TLV.
         */
        public List<byte[]> keyHandles;

        public AKRequestParams setCmd(short cmd) {
            this.cmd = cmd;
            return this;
        }

        public AKRequestParams setAppID(byte[] appID) {
            this.appID = appID;
            return this;
        }

        public AKRequestParams setKHAccessToken(byte[] khAccessToken) {
            this.khAccessToken = khAccessToken;
            return this;
        }

        public AKRequestParams setTransaction(byte[] transaction) {
            this.transaction = transaction;
            return this;
        }

        public AKRequestParams setTransactionConfirmationToken(byte[] transactionConfirmationToken) {
            this.transactionConfirmationToken = transactionConfirmationToken;
            return this;
        }

        public AKRequestParams setUserVerifyToken(byte[] userVerifyToken) {
            this.userVerifyToken = userVerifyToken;
            return this;
        }

        public AKRequestParams setAdditionalAKArgument(byte[] additionalAKArgument) {
            this.additionalAKArgument = additionalAKArgument;
            return this;
        }

        public AKRequestParams setFinalChallenge(byte[] finalChallenge) {
            this.finalChallenge = finalChallenge;
            return this;
        }

        public AKRequestParams setKSAttestationChallenge(byte[] ksAttestationChallenge) {
            this.ksAttestationChallenge = ksAttestationChallenge;
            return this;
        }

        public AKRequestParams setUserName(byte[] userName) {
            this.userName = userName;
            return this;
        }

        public AKRequestParams setKeyID(byte[] keyID) {
            this.keyID = keyID;
            return this;
        }

        public AKRequestParams setAuthenticatorIndex(byte authenticatorIndex) {
            this.authenticatorIndex = authenticatorIndex;
            return this;
        }

        public AKRequestParams setAttestationType(short attestationType) {
            this.attestationType = attestationType;
            return this;
        }

        public AKRequestParams setMatcherInParams(IMatcher.MatcherInParams matcherInParams) {
            this.matcherInParams = matcherInParams;
            return this;
        }

        public AKRequestParams setAuthenticatorDescriptor(IAuthenticatorDescriptor authenticatorDescriptor) {
            this.authenticatorDescriptor = authenticatorDescriptor;
            return this;
        }

        public AKRequestParams setMatcherType(MatcherParamsHelper.AuthenticatorMatcherType matcherType) {
            this.matcherType = matcherType;
            return this;
        }

        public AKRequestParams setExtensions(List<IMatcher.Extension> extensions) {
            this.extensions = extensions;
            return this;
        }

        public AKRequestParams setKeyHandles(List<byte[]> keyHandles) {
            this.keyHandles = keyHandles;
            return this;
        }
    }

    /**
     * Result of one authenticator command. Byte values (key IDs, key handles, assertions) are
     * base64url encoded without padding, as the ASM stores and returns them.
     */
    public static class AKResponseParams {
        public String assertion;
        public String KSAttestationX509;
        public List<AuthenticatorCore.Username> usernames = new ArrayList<>();
        public byte[] additionalAKInfoToBeStored;
        public AuthenticatorDatabase.RegistrationRecord regToBeStored;
        /**
         * Starts as FAILURE, so a result returned before any status is read reports failure.
         */
        private Outcome mOutcome = Outcome.FAILURE;

        public Outcome getOutcome() {
            return mOutcome;
        }
    }

    /**
     * Runs GetInfo and returns the information of the authenticator with the AAID.
     */
    public AkAuthnrInfo getAKInfo(String aaid) {
        // The map travels beside the TLV command; the kernel receives both in processRequest.
        HashMap<IAuthenticatorKernel.AKDataKeys, Object> params = new HashMap<>();
        params.put(IAuthenticatorKernel.AKDataKeys.AAID, aaid);
        List<TLVCommandEncoder.Tlv> response = sendCommand(TLVCommandEncoder.tlv(TLVCommandEncoder.TAG_UAFV1_GETINFO_CMD),
                TLVCommandEncoder.TAG_UAFV1_GETINFO_CMD_RESPONSE, params);
        // The status is read from the entries inside the GetInfo response envelope. Any other
        // outcome aborts with an exception, not a null result.
        Outcome outcome = statusOf(response);
        if (outcome != Outcome.SUCCESS) {
            throw new AsmException(outcome, "GetInfo failed");
        }

        // Each AUTHENTICATOR_INFO value is itself a TLV list. Entries whose AAID differs are
        // skipped, and the first match is returned.
        for (byte[] infoValue : TLVCommandEncoder.findAll(response, TLVCommandEncoder.TAG_AUTHENTICATOR_INFO)) {
            List<TLVCommandEncoder.Tlv> info = TLVCommandEncoder.parse(infoValue);
            String infoAaid = new String(TLVCommandEncoder.find(info, TLVCommandEncoder.TAG_AAID), Charsets.utf8Charset);
            if (!infoAaid.equals(aaid)) {
                continue;
            }

            // Metadata: type (2), max key handles (1), user verification (4), key protection (2),
            // matcher protection (2), transaction confirmation display (2), algorithm (2)
            byte[] metadata = TLVCommandEncoder.find(info, TLVCommandEncoder.TAG_AUTHENTICATOR_METADATA);
            // The offsets follow from the sizes above: type at 0, max key handles at 2, user
            // verification at 3 (2+1), key protection at 7 (3+4), matcher protection at 9, display
            // at 11 and algorithm at 13. The max key handles byte is never read. The mask makes
            // the type an unsigned value from 0 to 65535.
            int authenticatorType = TLVCommandEncoder.readShort(metadata, 0) & 0xFFFF;

            AuthenticatorInfo generalInfo = new AuthenticatorInfo();
            // Only the first byte is used, read unsigned: 0xFF gives 255, not -1.
            generalInfo.authenticatorIndex = (short) (TLVCommandEncoder.find(info, TLVCommandEncoder.TAG_AUTHENTICATOR_INDEX)[0] & 0xFF);
            generalInfo.aaid = infoAaid;
            // The ASM versions are fixed here and not taken from the kernel's answer.
            generalInfo.asmVersions = Arrays.asList(new Version((short) 1, (short) 0), new Version((short) 1, (short) 1));
            generalInfo.isSecondFactorOnly = (authenticatorType & TLVCommandEncoder.UAF_TYPE_2NDF_AUTHNR) != 0;
            generalInfo.isRoamingAuthenticator = (authenticatorType & TLVCommandEncoder.UAF_TYPE_ROAMING_AUTHNR) != 0;
            generalInfo.hasSettings = (authenticatorType & TLVCommandEncoder.UAF_TYPE_SETTINGS) != 0;
            // Masking into a long keeps the value unsigned: 0xFFFFFFFF gives 4294967295, not -1.
            generalInfo.userVerification = TLVCommandEncoder.readInt(metadata, 3) & 0xFFFFFFFFL;
            generalInfo.keyProtection = TLVCommandEncoder.readShort(metadata, 7);
            generalInfo.matcherProtection = TLVCommandEncoder.readShort(metadata, 9);
            generalInfo.tcDisplay = TLVCommandEncoder.readShort(metadata, 11);
            generalInfo.authenticationAlgorithm = TLVCommandEncoder.readShort(metadata, 13);
            generalInfo.assertionScheme = new String(TLVCommandEncoder.find(info, TLVCommandEncoder.TAG_ASSERTION_SCHEME), Charsets.utf8Charset);

            byte[] contentType = TLVCommandEncoder.find(info, TLVCommandEncoder.TAG_TC_DISPLAY_CONTENT_TYPE);
            // The content type is optional and stays null when the kernel omits it.
            generalInfo.tcDisplayContentType = (contentType != null) ? new String(contentType, Charsets.utf8Charset) : null;
            List<byte[]> pngs = TLVCommandEncoder.findAll(info, TLVCommandEncoder.TAG_TC_DISPLAY_PNG_CHARACTERISTICS);
            // With no PNG entries, tcDisplayPNGCharacteristics is left as AuthenticatorInfo
            // initialised it.
            if (!pngs.isEmpty()) {
                generalInfo.tcDisplayPNGCharacteristics = new ArrayList<>();
                for (byte[] png : pngs) {
                    generalInfo.tcDisplayPNGCharacteristics.add(TLVCommandEncoder.decodePNGCharacteristics(png));
                }
            }

            // Unlike the PNG list, these two lists are always set, and they are empty when no
            // entry is present.
            generalInfo.attestationTypes = new ArrayList<>();
            for (byte[] attestationType : TLVCommandEncoder.findAll(info, TLVCommandEncoder.TAG_ATTESTATION_TYPE)) {
                generalInfo.attestationTypes.add(TLVCommandEncoder.readShort(attestationType, 0));
            }
            generalInfo.supportedExtensionIDs = new ArrayList<>();
            for (byte[] extensionID : TLVCommandEncoder.findAll(info, TLVCommandEncoder.TAG_SUPPORTED_EXTENSION_ID)) {
                generalInfo.supportedExtensionIDs.add(new String(extensionID, Charsets.utf8Charset));
            }

            AkAuthnrInfo akInfo = new AkAuthnrInfo();
            akInfo.generalInfo = generalInfo;
            akInfo.additionalInfo = new AkAdditionalInfo();
            akInfo.additionalInfo.expectAPPID = (authenticatorType & TLVCommandEncoder.UAF_TYPE_EXPECT_APPID) != 0;
            mAaid = aaid;
            return akInfo;
        }

        // Reached when GetInfo succeeded but no info entry carried the requested AAID. mAaid then
        // keeps its earlier value.
        throw new AsmException(Outcome.FAILURE, "The authenticator kernel has no authenticator " + aaid);
    }

    /**
     * KHAccessToken of the FIDO UAF ASM API: the hash of the AppID, and for a bound authenticator
     * also of the ASMToken, PersonaID and CallerID.
     */
    public byte[] getKHAccessToken(String appID, byte[] callerID, boolean roaming, byte[] asmToken, byte[] personaID) {
        ByteArrayOutputStream token = new ByteArrayOutputStream();
        // Bytes are concatenated in the order AppID, ASMToken, PersonaID, CallerID, and a null
        // part adds nothing. appID must be non-null because getBytes is called on it.
        append(token, appID.getBytes(Charsets.utf8Charset));
        // For a roaming authenticator only the AppID is hashed, so the same AppID gives the same
        // token from any caller.
        if (!roaming) {
            append(token, asmToken);
            append(token, personaID);
            append(token, callerID);
        }
        return mKernel.getDigestMethod().digest(token.toByteArray());
    }

    public void postProcessAK() {
        mKernel.postProcess();
    }

    /**
     * The final challenge hash the authenticator signs: the hash of the finalChallenge string.
     */
    public byte[] prepareFinalChallenge(String finalChallenge) {
        // Null in gives null out, and processAK then sends no FINAL_CHALLENGE_HASH TLV.
        if (finalChallenge == null) {
            return null;
        }
        return mKernel.getDigestMethod().digest(finalChallenge.getBytes(Charsets.utf8Charset));
    }

    /**
     * The token telling the kernel that the transaction content was confirmed for this final
     * challenge: the hash of the content followed by the final challenge hash.
     */
    public byte[] prepareTCToken(byte[] transactionContent, byte[] finalChallenge) {
        ByteArrayOutputStream token = new ByteArrayOutputStream();
        // Example: 10 bytes of content and a 32-byte challenge hash give 42 bytes to digest. A
        // null part is skipped, so the hash covers only the other part.
        append(token, transactionContent);
        append(token, finalChallenge);
        return mKernel.getDigestMethod().digest(token.toByteArray());
    }

    /**
     * Builds the command body in a fixed order: index, AppID, the fields of the command, key
     * handles, extensions, then AK config. It sends the body wrapped in the cmd tag and fills an
     * AKResponseParams. Kernel failures come back as its outcome, not as an exception.
     */
    public AKResponseParams processAK(AKRequestParams request) {
        HashMap<IAuthenticatorKernel.AKDataKeys, Object> params = new HashMap<>();
        // Relies on a previous getAKInfo; otherwise the AAID parameter is null.
        params.put(IAuthenticatorKernel.AKDataKeys.AAID, mAaid);
        if (request.appID != null) {
            params.put(IAuthenticatorKernel.AKDataKeys.APPID, request.appID);
        }
        // The kernel runs the matcher itself only for an AK-managed matcher.
        if (request.matcherType == MatcherParamsHelper.AuthenticatorMatcherType.MATCHER_TYPE_AKMANAGED && request.matcherInParams != null) {
            params.put(IAuthenticatorKernel.AKDataKeys.MATCHER_IN_PARAMS, request.matcherInParams);
        }
        if (request.authenticatorDescriptor != null) {
            params.put(IAuthenticatorKernel.AKDataKeys.DESCRIPTOR, request.authenticatorDescriptor);
        }
        // Only Register requests normally set this, but it is passed whenever it is non-null.
        if (request.ksAttestationChallenge != null) {
            params.put(IAuthenticatorKernel.AKDataKeys.KSATTESTATIONCHALLENGE, request.ksAttestationChallenge);
        }

        ByteArrayOutputStream command = new ByteArrayOutputStream();
        // Always written first, even when never set, in which case the index is 0.
        append(command, TLVCommandEncoder.tlv(TLVCommandEncoder.TAG_AUTHENTICATOR_INDEX, new byte[]{request.authenticatorIndex}));
        // appendTlv writes nothing for a null value, so optional fields are absent rather than
        // empty.
        appendTlv(command, TLVCommandEncoder.TAG_APPID, request.appID);
        short responseTag;
        // cmd selects the fields and the response tag expected back. Any other value, GetInfo
        // 0x3401 included, throws CMD_NOT_SUPPORTED before anything is sent, rather than returning
        // a result.
        switch (request.cmd) {
            case TLVCommandEncoder.TAG_UAFV1_REGISTER_CMD:
                responseTag = TLVCommandEncoder.TAG_UAFV1_REGISTER_CMD_RESPONSE;
                appendTlv(command, TLVCommandEncoder.TAG_FINAL_CHALLENGE_HASH, request.finalChallenge);
                appendTlv(command, TLVCommandEncoder.TAG_USERNAME, request.userName);
                // Always written for Register; it is 0 when the caller never set it.
                appendTlv(command, TLVCommandEncoder.TAG_ATTESTATION_TYPE, TLVCommandEncoder.shortValue(request.attestationType));
                appendTlv(command, TLVCommandEncoder.TAG_KEYHANDLE_ACCESS_TOKEN, request.khAccessToken);
                appendTlv(command, TLVCommandEncoder.TAG_USERVERIFY_TOKEN, request.userVerifyToken);
                break;
            case TLVCommandEncoder.TAG_UAFV1_SIGN_CMD:
                responseTag = TLVCommandEncoder.TAG_UAFV1_SIGN_CMD_RESPONSE;
                appendTlv(command, TLVCommandEncoder.TAG_FINAL_CHALLENGE_HASH, request.finalChallenge);
                appendTlv(command, TLVCommandEncoder.TAG_TRANSACTION_CONTENT, request.transaction);
                appendTlv(command, TLVCommandEncoder.TAG_KEYHANDLE_ACCESS_TOKEN, request.khAccessToken);
                appendTlv(command, TLVCommandEncoder.TAG_USERVERIFY_TOKEN, request.userVerifyToken);
                appendTlv(command, TLVCommandEncoder.TAG_TRANSACTION_CONFIRMATION_TOKEN, request.transactionConfirmationToken);
                break;
            case TLVCommandEncoder.TAG_UAFV1_DEREGISTER_CMD:
                responseTag = TLVCommandEncoder.TAG_UAFV1_DEREGISTER_CMD_RESPONSE;
                appendTlv(command, TLVCommandEncoder.TAG_KEYID, request.keyID);
                appendTlv(command, TLVCommandEncoder.TAG_KEYHANDLE_ACCESS_TOKEN, request.khAccessToken);
                break;
            default:
                throw new AsmException(Outcome.CMD_NOT_SUPPORTED, "Unknown authenticator command " + request.cmd);
        }
        // Written after the fields of the command, one TLV per handle, in list order.
        if (request.keyHandles != null) {
            for (byte[] keyHandle : request.keyHandles) {
                appendTlv(command, TLVCommandEncoder.TAG_KEYHANDLE, keyHandle);
            }
        }
        if (request.extensions != null) {
            for (IMatcher.Extension extension : request.extensions) {
                // fail_if_unknown selects the critical tag. Null data becomes an empty
                // EXTENSION_DATA, so each entry always holds both an ID and data.
                append(command, TLVCommandEncoder.tlv(extension.fail_if_unknown ? TLVCommandEncoder.TAG_EXTENSION : TLVCommandEncoder.TAG_EXTENSION_NON_CRITICAL,
                        TLVCommandEncoder.tlv(TLVCommandEncoder.TAG_EXTENSION_ID, extension.id.getBytes(Charsets.utf8Charset)),
                        TLVCommandEncoder.tlv(TLVCommandEncoder.TAG_EXTENSION_DATA, (extension.data != null) ? extension.data : new byte[0])));
            }
        }
        appendTlv(command, TLVCommandEncoder.TAG_AK_CONFIG, request.additionalAKArgument);

        AKResponseParams result = new AKResponseParams();
        List<TLVCommandEncoder.Tlv> response;
        // Only AsmException becomes an outcome in the result; any other exception propagates to
        // the caller.
        try {
            response = sendCommand(TLVCommandEncoder.tlv(request.cmd, command.toByteArray()), responseTag, params);
        } catch (AsmException e) {
            Logger.e(TAG, "Authenticator command failed", e);
            result.mOutcome = e.error();
            return result;
        }

        // Read back from the map handed to the kernel. It is null unless the map gained this entry
        // during processRequest, and it is set even when the status is not SUCCESS.
        result.KSAttestationX509 = (String) params.get(IAuthenticatorKernel.AKDataKeys.KSATTESTATIONX509);
        // Read before the status check, so AK data to store is returned even for a failed command.
        result.additionalAKInfoToBeStored = TLVCommandEncoder.find(response, TLVCommandEncoder.TAG_AK_CONFIG);
        result.mOutcome = statusOf(response);
        if (result.mOutcome != Outcome.SUCCESS) {
            return result;
        }

        byte[] assertion = TLVCommandEncoder.find(response, TLVCommandEncoder.TAG_AUTHENTICATOR_ASSERTION);
        if (assertion != null) {
            // Base64url without padding. It stays null when the response holds no assertion.
            result.assertion = Base64.encodeToString(assertion, BASE64_ENCODING);
        }

        // The KeyID sits three levels deep: assertion, REG_ASSERTION, KRD, KEYID. Each level is a
        // TLV list parsed in turn.
        if (request.cmd == TLVCommandEncoder.TAG_UAFV1_REGISTER_CMD) {
            // The assertion is TAG_UAFV1_REG_ASSERTION, whose key registration data holds the KeyID.
            byte[] regAssertion = TLVCommandEncoder.find(TLVCommandEncoder.parse(assertion), TLVCommandEncoder.TAG_UAFV1_REG_ASSERTION);
            byte[] krd = TLVCommandEncoder.find(TLVCommandEncoder.parse(regAssertion), TLVCommandEncoder.TAG_UAFV1_KRD);
            result.regToBeStored = new AuthenticatorDatabase.RegistrationRecord();
            result.regToBeStored.keyID = Base64.encodeToString(TLVCommandEncoder.find(TLVCommandEncoder.parse(krd), TLVCommandEncoder.TAG_KEYID), BASE64_ENCODING);
            // The key handle comes from the outer response entries, not from inside the assertion.
            result.regToBeStored.keyHandle = Base64.encodeToString(TLVCommandEncoder.find(response, TLVCommandEncoder.TAG_KEYHANDLE), BASE64_ENCODING);
        } else if (request.cmd == TLVCommandEncoder.TAG_UAFV1_SIGN_CMD && assertion == null) {
            // Several registrations matched: the kernel answers with their usernames to choose from.
            for (byte[] entry : TLVCommandEncoder.findAll(response, TLVCommandEncoder.TAG_USERNAME_AND_KEYHANDLE)) {
                List<TLVCommandEncoder.Tlv> usernameAndKeyHandle = TLVCommandEncoder.parse(entry);
                // Each entry is a nested TLV of username and key handle. The key handle is encoded
                // like the stored ones so that the caller can match it, and the third argument is
                // always 0 here.
                result.usernames.add(new AuthenticatorCore.Username(
                        new String(TLVCommandEncoder.find(usernameAndKeyHandle, TLVCommandEncoder.TAG_USERNAME), Charsets.utf8Charset),
                        Base64.encodeToString(TLVCommandEncoder.find(usernameAndKeyHandle, TLVCommandEncoder.TAG_KEYHANDLE), BASE64_ENCODING),
                        0));
            }
        }
        return result;
    }

    /**
     * Sends the command and returns the entries of the response, which must carry the expected
     * response tag.
     */
    private List<TLVCommandEncoder.Tlv> sendCommand(byte[] command, short responseTag, Map<IAuthenticatorKernel.AKDataKeys, Object> params) {
        byte[] response;
        try {
            response = mKernel.processRequest(command, params);
        } catch (AuthenticatorException e) {
            // Only a disconnect keeps its meaning; every other kernel error status becomes
            // FAILURE.
            if (e.getStatusCode() == AuthenticatorException.StatusCode.AUTHENTICATOR_DISCONNECTED) {
                throw new AsmException(Outcome.AUTHENTICATOR_DISCONNECTED, e);
            }
            throw new AsmException(Outcome.FAILURE, e);
        }
        if (response == null) {
            throw new AsmException(Outcome.FAILURE, "No response from the authenticator kernel");
        }

        List<TLVCommandEncoder.Tlv> entries = TLVCommandEncoder.parse(response);
        byte[] value = TLVCommandEncoder.find(entries, responseTag);
        // A missing tag, including a response to a different command, is treated as failure and
        // not parsed further.
        if (value == null) {
            throw new AsmException(Outcome.FAILURE, "Unexpected response from the authenticator kernel");
        }
        return TLVCommandEncoder.parse(value);
    }

    private static Outcome statusOf(List<TLVCommandEncoder.Tlv> response) {
        // A response without a status entry counts as FAILURE, not as success.
        byte[] status = TLVCommandEncoder.find(response, TLVCommandEncoder.TAG_STATUS_CODE);
        if (status == null) {
            return Outcome.FAILURE;
        }
        return TLVCommandEncoder.toOutcome(TLVCommandEncoder.readShort(status, 0));
    }

    /**
     * A null value writes nothing, while an empty array still produces a TLV.
     */
    private static void appendTlv(ByteArrayOutputStream output, short tag, byte[] value) {
        if (value != null) {
            append(output, TLVCommandEncoder.tlv(tag, value));
        }
    }

    private static void append(ByteArrayOutputStream output, byte[] data) {
        if (data != null) {
            output.write(data, 0, data.length);
        }
    }
}
