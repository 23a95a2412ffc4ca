/*
 * Runs one parsed UAF 1.0/1.1 message against the available authenticators and builds its response
 * or sends its deregistrations. getAppID performs the facet check the first time it is used for a
 * message, so whichever of getAuthenticators, startExtensionProcessing or process comes first does
 * it. The facet ID, AppID and final challenge params are cached on the identity of the parsed
 * request object, so later calls must pass that same object. process drops disallowed
 * authenticators, lists every assignment of distinct authenticators to an accepted criteria set,
 * asks the user when there are several, then sends one ASM request per chosen authenticator.
 * sendAsmRequest turns every non-success ASM reply into a UafException carrying the ASM's outcome.
 */
package com.garletra.uaf.ver0100.engine;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.garletra.android.framework.service.Mfac;
import com.garletra.uaf.ver0100.message.AuthenticationRequest;
import com.garletra.uaf.ver0100.message.AuthenticationResponse;
import com.garletra.uaf.ver0100.message.DeregistrationRequest;
import com.garletra.uaf.ver0100.message.RegistrationRequest;
import com.garletra.uaf.ver0100.message.RegistrationResponse;
import com.garletra.uaf.ver0100.message.StrictTypeAdapter;
import com.garletra.uaf.ver0100.message.UafRequest;
import com.garletra.uaf.ver0100.types.AuthenticatorRegistrationAssertion;
import com.garletra.uaf.ver0100.types.AuthenticatorSignAssertion;
import com.garletra.uaf.ver0100.types.ChannelBinding;
import com.garletra.uaf.ver0100.types.DeregisterAuthenticator;
import com.garletra.uaf.ver0100.types.FinalChallengeParams;
import com.garletra.uaf.ver0100.types.MatchCriteria;
import com.garletra.uaf.ver0100.types.OperationHeader;
import com.garletra.uaf.ver0100.types.Policy;
import com.garletra.uaf.ver0100.types.UafException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.dorrotro.android.client.asm.api.uaf.json.ASMRequest;
import com.dorrotro.android.client.asm.api.uaf.json.ASMResponse;
import com.dorrotro.android.client.asm.api.uaf.json.AuthenticateIn;
import com.dorrotro.android.client.asm.api.uaf.json.AuthenticateOut;
import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.dorrotro.android.client.asm.api.uaf.json.DeregisterIn;
import com.dorrotro.android.client.asm.api.uaf.json.DisplayPNGCharacteristicsDescriptor;
import com.dorrotro.android.client.asm.api.uaf.json.Extension;
import com.dorrotro.android.client.asm.api.uaf.json.GetRegistrationsOut;
import com.dorrotro.android.client.asm.api.uaf.json.RegisterIn;
import com.dorrotro.android.client.asm.api.uaf.json.RegisterOut;
import com.dorrotro.android.client.asm.api.uaf.json.Version;
import com.dorrotro.android.client.extension.ExtensionManager;
import com.dorrotro.android.client.extension.IExtensionProcessor;
import com.dorrotro.android.client.utils.ActivityStarter;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;
import com.dorrotro.android.uaf.extensions.ExtensionList;
import com.dorrotro.android.uaf.extensions.SafetyNetHelper;
import com.dorrotro.android.uaf.framework.service.Authenticator;
import com.dorrotro.android.uaf.framework.service.AuthenticatorManager;
import com.dorrotro.android.uaf.framework.service.FacetIDsValidator;
import com.dorrotro.android.uaf.framework.service.SelectAuthenticatorActivity;
import com.dorrotro.android.uaf.framework.service.UafProcessor;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * UAF 1.0/1.1 client engine: parses the request messages, checks the caller's facet, matches the
 * policy against the available authenticators, builds the final challenge params, sends the ASM
 * requests and assembles the response message.
 *
 * One engine serves one request: the facet ID, AppID, final challenge params and registered key
 * IDs it works out are kept per request message and per authenticator.
 */
public class UafEngine {
    private static final String TAG = UafEngine.class.getSimpleName();

    /**
     * When the sendSafetyNet mode is requested, SafetyNet runs only if the request header carries
     * this extension ID.
     */
    private static final String SAFETYNET_EXTENSION_ID = "fido.uaf.safetynet";
    /**
     * Its presence in the header sets the task's show-when-locked flag, which is later passed to
     * the authenticator selection screen.
     */
    private static final String SHOW_WHEN_LOCKED_EXTENSION_ID = "dorrotro.showWhenLocked";
    private static final String PNG_CONTENT_TYPE = "image/png";
    /**
     * A criteria userVerification with this bit set is compared for exact equality in matches;
     * without it, any shared bit is enough.
     */
    private static final long USER_VERIFY_ALL = 0x400;

    /**
     * Requests are read with type-strict adapters; responses and ASM requests are written with
     * no HTML escaping, so base64url and facet strings go out as they are.
     */
    private final Gson mRequestGson = StrictTypeAdapter.GsonBuilder().create();
    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Keyed by object identity, so a lookup hits only for the same parsed message object, not for
     * an equal one.
     */
    private final Map<UafRequest, String> mFacetIDs = new IdentityHashMap<>();
    private final Map<UafRequest, String> mAppIDs = new IdentityHashMap<>();
    private final Map<UafRequest, String> mFcParams = new IdentityHashMap<>();
    /**
     * Keyed by authenticator only: the list read for the first AppID is reused for every later
     * lookup on that authenticator in this engine.
     */
    private final Map<Authenticator, List<String>> mRegisteredKeyIDs = new IdentityHashMap<>();

    /**
     * One authenticator of a policy match together with the criteria it was matched by.
     */
    private static class Match {
        /**
         * The matched criteria are kept so that register can pick an attestation type and
         * authenticate can pass the criteria's key IDs.
         */
        final Authenticator authenticator;
        final MatchCriteria criteria;

        Match(Authenticator authenticator, MatchCriteria criteria) {
            this.authenticator = authenticator;
            this.criteria = criteria;
        }
    }

    /**
     * Reads one message of the request array by its header's operation. A message that does not
     * parse or is not valid for its operation gives PROTOCOL_ERROR.
     */
    public Object parseRequest(JsonElement message) {
        UafRequest request;
        try {
            // The header is parsed alone first so its op can pick the message class. A message
            // that is not a JSON object throws IllegalStateException, which is caught below.
            OperationHeader header = mRequestGson.fromJson(message.getAsJsonObject().get("header"), OperationHeader.class);
            if (header == null || header.op == null) {
                throw new UafException(Outcome.PROTOCOL_ERROR, "Unknown operation.");
            }
            switch (header.op) {
                case Reg:
                    request = mRequestGson.fromJson(message, RegistrationRequest.class);
                    break;
                case Auth:
                    request = mRequestGson.fromJson(message, AuthenticationRequest.class);
                    break;
                // Every op other than Reg and Auth is parsed as a deregistration request.
                default:
                    request = mRequestGson.fromJson(message, DeregistrationRequest.class);
                    break;
            }
        } catch (JsonParseException | IllegalStateException e) {
            Logger.e(TAG, "Failed to parse UAF request", e);
            throw new UafException(Outcome.PROTOCOL_ERROR);
        }

        // Both the header and the whole message must pass their own validity checks, so for
        // example a Reg message with a valid header but invalid content still gives
        // PROTOCOL_ERROR.
        if (!request.header.isValid() || !request.isValid()) {
            throw new UafException(Outcome.PROTOCOL_ERROR, "Invalid " + request.header.op + " request.");
        }
        return request;
    }

    public OperationHeader.OperationType getOperationType(Object message) {
        // The argument must be an object that parseRequest returned.
        return ((UafRequest) message).header.op;
    }

    /**
     * The authenticators that can serve the message: for Reg and Auth every authenticator of a
     * policy match, for Dereg every authenticator the message names. The caller's facet is
     * checked first.
     */
    public List<Authenticator> getAuthenticators(UafProcessor.UafRequestTask task, Object message) {
        UafRequest request = (UafRequest) message;
        // Called before any ASM is asked, so a caller whose facet does not pass is stopped before
        // GetInfo is sent.
        String appID = getAppID(task, request);
        // AuthenticatorManager sends GetInfo to every ASM on each call, so this list reflects the
        // ASMs as they are now.
        List<Authenticator> available = AuthenticatorManager.instance(task.mContext).getAuthenticators();

        List<Authenticator> authenticators = new ArrayList<>();
        if (request instanceof DeregistrationRequest) {
            for (Authenticator authenticator : available) {
                // An authenticator is kept when at least one entry names its AAID or has an empty
                // AAID.
                if (!getDeregistrations((DeregistrationRequest) request, authenticator).isEmpty()) {
                    authenticators.add(authenticator);
                }
            }
        } else {
            for (List<Match> matches : getPolicyMatches(request, appID, available)) {
                for (Match match : matches) {
                    // Authenticator does not override equals, so contains compares identity, and
                    // an authenticator found in several matches is listed once.
                    if (!authenticators.contains(match.authenticator)) {
                        authenticators.add(match.authenticator);
                    }
                }
            }
        }
        Logger.i(TAG, authenticators.size() + " of " + available.size() + " authenticators can serve the " + request.header.op + " request");
        return authenticators;
    }

    /**
     * Starts the client's extension processing (SafetyNet attestation over the final challenge
     * params) for a Reg or Auth message that asks for it, or always when so configured. Returns
     * null when there is nothing to process.
     */
    public ExtensionManager startExtensionProcessing(UafProcessor.UafRequestTask task, Object message) {
        UafRequest request = (UafRequest) message;
        // A header without exts is treated as an empty extension list.
        ExtensionList extensions = new ExtensionList(request.header.exts != null ? request.header.exts : new ArrayList<Extension>());
        // This runs before the early returns, so the flag is also set for check-policy and Dereg
        // messages.
        if (extensions.getExtension(SHOW_WHEN_LOCKED_EXTENSION_ID) != null) {
            task.mShowWhenLocked = true;
        }
        if (task.mCheckPolicy || request instanceof DeregistrationRequest) {
            return null;
        }

        // valueOf throws IllegalArgumentException when the configured string is not a mode name.
        AppSDKConfig.ExtensionMode safetyNetMode = AppSDKConfig.ExtensionMode.valueOf(Mfac.Instance().getConfig().get(AppSDKConfig.Key.sendSafetyNet).getAsString());
        // Any mode other than never and requested goes on without looking at the request's
        // extensions.
        if (safetyNetMode == AppSDKConfig.ExtensionMode.never
                || (safetyNetMode == AppSDKConfig.ExtensionMode.requested && extensions.getExtension(SAFETYNET_EXTENSION_ID) == null)) {
            return null;
        }

        List<IExtensionProcessor> processors = new ArrayList<>();
        processors.add(new SafetyNetHelper(task.mContext));
        ExtensionManager extensionManager = new ExtensionManager(processors);

        HashMap<IExtensionProcessor.ExtProcParamKey, String> params = new HashMap<>();
        // Computing the final challenge params here caches them for the message, so the response
        // later carries the same value the SafetyNet processor received.
        params.put(IExtensionProcessor.ExtProcParamKey.FC_PARAMS_KEY, getFinalChallengeParams(task, request));
        extensionManager.start(extensions, params);
        return extensionManager;
    }

    /**
     * Adds the client's extension results to the response header's exts.
     */
    public JsonElement finishExtensionProcessing(JsonElement response, ExtensionManager extensionManager) {
        JsonObject header = response.getAsJsonObject().getAsJsonObject("header");
        Type extensionListType = new TypeToken<ArrayList<Extension>>() {}.getType();
        // A response header without exts starts from an empty list, which the extension manager
        // may then fill.
        List<Extension> exts = header.has("exts") ? mGson.<List<Extension>>fromJson(header.get("exts"), extensionListType) : new ArrayList<Extension>();

        extensionManager.finish(new ExtensionList(exts), new HashMap<IExtensionProcessor.ExtProcParamKey, String>());

        // The list is written back only when it is non-empty, so a header that had no exts and
        // received none stays without the member.
        if (!exts.isEmpty()) {
            header.add("exts", mGson.toJsonTree(exts, extensionListType));
        }
        return response;
    }

    /**
     * Runs the message with the given authenticators. Reg and Auth return the response message;
     * Dereg returns null, as no message goes back to the server. A check-policy request only
     * reports the message it could serve.
     */
    public JsonElement process(UafProcessor.UafRequestTask task, Object message, List<Authenticator> authenticators) {
        UafRequest request = (UafRequest) message;
        String appID = getAppID(task, request);

        if (request instanceof DeregistrationRequest) {
            // For a check-policy Dereg, the request is echoed back to show it can be served, and
            // no ASM is contacted.
            if (task.mCheckPolicy) {
                return mGson.toJsonTree(request);
            }
            deregister(task, (DeregistrationRequest) request, appID, authenticators);
            return null;
        }

        // Matching is done against the authenticators passed in, normally the subset
        // getAuthenticators returned, not every ASM's.
        List<List<Match>> policyMatches = getPolicyMatches(request, appID, authenticators);
        if (policyMatches.isEmpty()) {
            if (task.mCheckPolicy) {
                // Null means this message adds nothing. A check-policy run in which no message
                // matched ends as an empty array, which UafIntentProcessor reports as NO_MATCH.
                return null;
            }
            throw new UafException(Outcome.NO_MATCH, "No authenticator matches the policy.");
        }
        if (task.mCheckPolicy) {
            // For check-policy, echoing the request back is the sign that the message can be
            // served.
            return mGson.toJsonTree(request);
        }

        // May start the selection activity, and throws CANCELED when the user picks nothing.
        List<Match> matches = selectAuthenticators(task, policyMatches);
        if (request instanceof RegistrationRequest) {
            return register(task, (RegistrationRequest) request, appID, matches);
        }
        return authenticate(task, (AuthenticationRequest) request, appID, matches);
    }

    private JsonElement register(UafProcessor.UafRequestTask task, RegistrationRequest request, String appID, List<Match> matches) {
        RegistrationResponse response = new RegistrationResponse();
        response.header = getResponseHeader(request, appID);
        // Computed once for the message and put into each RegisterIn, so every assertion covers
        // the same final challenge the response carries.
        response.fcParams = getFinalChallengeParams(task, request);

        for (Match match : matches) {
            AuthenticatorInfo authnrInfo = match.authenticator.getAuthnrInfo();
            RegisterIn registerIn = new RegisterIn();
            registerIn.appID = appID;
            registerIn.username = request.username;
            registerIn.finalChallenge = response.fcParams;
            // Throws NO_MATCH when none of the authenticator's attestation types is allowed by the
            // criteria, which stops the whole registration.
            registerIn.attestationType = getAttestationType(authnrInfo, match.criteria);

            // Uses the version stored on the Authenticator, unlike GetRegistrations, which sends
            // the highest of the authenticator's asmVersions.
            ASMResponse asmResponse = sendAsmRequest(task, match.authenticator, match.authenticator.getVersion(),
                    ASMRequest.RequestType.Register, registerIn, request.header.exts);
            RegisterOut registerOut = mGson.fromJson(asmResponse.responseData, RegisterOut.class);

            AuthenticatorRegistrationAssertion assertion = new AuthenticatorRegistrationAssertion();
            assertion.assertionScheme = registerOut.assertionScheme;
            assertion.assertion = registerOut.assertion;
            // PNG characteristics go into the assertion only for authenticators whose display
            // content type is PNG.
            if (PNG_CONTENT_TYPE.equals(authnrInfo.tcDisplayContentType)) {
                assertion.tcDisplayPNGCharacteristics = authnrInfo.tcDisplayPNGCharacteristics;
            }
            // An empty extension list becomes null; mGson does not serialize nulls, so the exts
            // member is left out.
            assertion.exts = asmResponse.exts == null || asmResponse.exts.isEmpty() ? null : asmResponse.exts;
            response.assertions.add(assertion);
        }
        return mGson.toJsonTree(response);
    }

    private JsonElement authenticate(UafProcessor.UafRequestTask task, AuthenticationRequest request, String appID, List<Match> matches) {
        AuthenticationResponse response = new AuthenticationResponse();
        response.header = getResponseHeader(request, appID);
        response.fcParams = getFinalChallengeParams(task, request);

        for (Match match : matches) {
            AuthenticateIn authenticateIn = new AuthenticateIn();
            authenticateIn.appID = appID;
            // Key IDs are sent only when the matching criteria named some; otherwise the field
            // stays unset.
            if (match.criteria.keyIDs != null && !match.criteria.keyIDs.isEmpty()) {
                authenticateIn.keyIDs = match.criteria.keyIDs;
            }
            authenticateIn.finalChallenge = response.fcParams;
            if (request.transaction != null && !request.transaction.isEmpty()) {
                // Only the one transaction this authenticator can display is sent.
                // getPolicyMatches already dropped every authenticator that can display none, so
                // this is not null here.
                authenticateIn.transaction = Collections.singletonList(getTransaction(request.transaction, match.authenticator.getAuthnrInfo()));
            }

            ASMResponse asmResponse = sendAsmRequest(task, match.authenticator, match.authenticator.getVersion(),
                    ASMRequest.RequestType.Authenticate, authenticateIn, request.header.exts);
            AuthenticateOut authenticateOut = mGson.fromJson(asmResponse.responseData, AuthenticateOut.class);

            AuthenticatorSignAssertion assertion = new AuthenticatorSignAssertion();
            assertion.assertionScheme = authenticateOut.assertionScheme;
            assertion.assertion = authenticateOut.assertion;
            assertion.exts = asmResponse.exts == null || asmResponse.exts.isEmpty() ? null : asmResponse.exts;
            response.assertions.add(assertion);
        }
        return mGson.toJsonTree(response);
    }

    /**
     * Sends Deregister for every key the message names to each authenticator. A failing ASM is
     * only logged: deregistration goes on with the others.
     */
    private void deregister(UafProcessor.UafRequestTask task, DeregistrationRequest request, String appID, List<Authenticator> authenticators) {
        // An entry with an empty AAID is sent to each authenticator, so one such entry can
        // deregister a key on several authenticators.
        for (Authenticator authenticator : authenticators) {
            for (DeregisterAuthenticator deregistration : getDeregistrations(request, authenticator)) {
                DeregisterIn deregisterIn = new DeregisterIn();
                deregisterIn.appID = appID;
                deregisterIn.keyID = deregistration.keyID;
                try {
                    sendAsmRequest(task, authenticator, authenticator.getVersion(), ASMRequest.RequestType.Deregister, deregisterIn, request.header.exts);
                } catch (UafException e) {
                    Logger.w(TAG, "Deregistration failed on " + authenticator.getId(), e);
                }
            }
        }
    }

    /**
     * The message's entries for this authenticator: those with its AAID, and those with an empty
     * AAID, which stand for every authenticator.
     */
    private static List<DeregisterAuthenticator> getDeregistrations(DeregistrationRequest request, Authenticator authenticator) {
        List<DeregisterAuthenticator> deregistrations = new ArrayList<>();
        for (DeregisterAuthenticator deregistration : request.authenticators) {
            // The AAID comparison ignores case, so ABCD#1234 and abcd#1234 name the same
            // authenticator.
            if (deregistration.aaid.isEmpty() || deregistration.aaid.equalsIgnoreCase(authenticator.getAuthnrInfo().aaid)) {
                deregistrations.add(deregistration);
            }
        }
        return deregistrations;
    }

    /**
     * Checks the caller's facet against the message's AppID once per message. An empty AppID
     * becomes the facet ID.
     */
    private String getAppID(UafProcessor.UafRequestTask task, UafRequest request) {
        // Cached per message object, so the facet check runs at most once per message, however
        // many methods ask for the AppID.
        String appID = mAppIDs.get(request);
        if (appID == null) {
            FacetIDsValidator validator = new FacetIDsValidator(request.header.appID, task.mContext);
            // The returned facet ID is kept for getFinalChallengeParams, which reads it from
            // mFacetIDs.
            String facetID = validator.validateCaller(task.mCallingPid, task.mCallingUid, task.mActivity,
                    task.mOrigin, task.mIsLocal, request.header.upv);
            Logger.i(TAG, "Facet ID: " + facetID);
            mFacetIDs.put(request, facetID);
            // A null or empty AppID in the header is replaced by the facet ID; the replaced value
            // is what the ASM requests, the final challenge and the response header carry.
            appID = (request.header.appID == null || request.header.appID.isEmpty()) ? facetID : request.header.appID;
            mAppIDs.put(request, appID);
        }
        return appID;
    }

    /**
     * The base64url form (no padding) of the FinalChallengeParams JSON: AppID, server challenge,
     * facet ID and the caller's channel binding. Made once per message.
     */
    private String getFinalChallengeParams(UafProcessor.UafRequestTask task, UafRequest request) {
        String fcParams = mFcParams.get(request);
        if (fcParams == null) {
            FinalChallengeParams params = new FinalChallengeParams();
            // Calling getAppID first guarantees mFacetIDs has this message's facet ID before it is
            // read below.
            params.appID = getAppID(task, request);
            // Only Reg and Auth messages reach this method, because startExtensionProcessing
            // returns early for Dereg.
            params.challenge = request instanceof RegistrationRequest
                    ? ((RegistrationRequest) request).challenge
                    : ((AuthenticationRequest) request).challenge;
            params.facetID = mFacetIDs.get(request);
            try {
                // Channel bindings that do not parse give PROTOCOL_ERROR; absent ones become an
                // empty ChannelBinding, so the JSON still has a channelBinding object.
                params.channelBinding = task.mChannelBindings != null ? mRequestGson.fromJson(task.mChannelBindings, ChannelBinding.class) : null;
            } catch (JsonParseException | IllegalStateException e) {
                Logger.e(TAG, "Failed to parse channel bindings", e);
                throw new UafException(Outcome.PROTOCOL_ERROR);
            }
            if (params.channelBinding == null) {
                params.channelBinding = new ChannelBinding();
            }
            // URL-safe base64 without padding or line breaks. For example, 4 bytes of JSON give 6
            // characters instead of the 8 padded ones.
            fcParams = Base64.encodeToString(mGson.toJson(params).getBytes(Charsets.utf8Charset),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            mFcParams.put(request, fcParams);
        }
        return fcParams;
    }

    private static OperationHeader getResponseHeader(UafRequest request, String appID) {
        OperationHeader header = new OperationHeader();
        // upv, op and serverData are copied from the request; appID is the resolved value, so an
        // empty request AppID comes back as the facet ID.
        header.upv = request.header.upv;
        header.op = request.header.op;
        header.appID = appID;
        header.serverData = request.header.serverData;
        return header;
    }

    /**
     * Every way the policy can be met with the given authenticators: for each accepted set, each
     * assignment of distinct authenticators to its criteria. Authenticators the policy disallows,
     * and for Auth those that cannot show the transaction, take no part.
     */
    private List<List<Match>> getPolicyMatches(UafRequest request, String appID, List<Authenticator> authenticators) {
        Policy policy;
        List<AuthenticateIn.Transaction> transaction = null;
        if (request instanceof RegistrationRequest) {
            policy = ((RegistrationRequest) request).policy;
        } else {
            policy = ((AuthenticationRequest) request).policy;
            transaction = ((AuthenticationRequest) request).transaction;
        }
        boolean isAuth = request instanceof AuthenticationRequest;

        List<Authenticator> allowed = new ArrayList<>();
        for (Authenticator authenticator : authenticators) {
            boolean disallowed = false;
            if (policy.disallowed != null) {
                for (MatchCriteria criteria : policy.disallowed) {
                    // Disallowed criteria are checked with isAuth false, so the second-factor-only
                    // rule never decides whether an authenticator is disallowed; key IDs in such
                    // criteria still trigger GetRegistrations.
                    if (matches(criteria, authenticator, appID, false)) {
                        disallowed = true;
                        break;
                    }
                }
            }
            if (disallowed) {
                Logger.i(TAG, "Authenticator " + authenticator.getId() + " is disallowed");
                continue;
            }
            // When the request has transactions, an authenticator that can display none of them is
            // dropped before any criteria are tried.
            if (transaction != null && !transaction.isEmpty() && getTransaction(transaction, authenticator.getAuthnrInfo()) == null) {
                Logger.i(TAG, "Authenticator " + authenticator.getId() + " cannot display the transaction");
                continue;
            }
            allowed.add(authenticator);
        }

        List<List<Match>> policyMatches = new ArrayList<>();
        for (List<MatchCriteria> accepted : policy.accepted) {
            // Each accepted set starts from an empty partial match, so the sets are searched
            // independently and all add to one result list.
            addPolicyMatches(accepted, allowed, appID, isAuth, new ArrayList<Match>(), policyMatches);
        }
        return policyMatches;
    }

    /**
     * Extends the partial match by one authenticator for the next criteria, and keeps each
     * complete match whose authenticators are not already kept as another match.
     */
    private void addPolicyMatches(List<MatchCriteria> accepted, List<Authenticator> authenticators, String appID, boolean isAuth,
                                  List<Match> partial, List<List<Match>> policyMatches) {
        // A complete match is dropped when an earlier one uses the same authenticators in any
        // order. Example: two criteria that X and Y both meet give X,Y and then Y,X, and only X,Y
        // is kept.
        if (partial.size() == accepted.size()) {
            for (List<Match> kept : policyMatches) {
                if (sameAuthenticators(kept, partial)) {
                    return;
                }
            }
            // Copied, because the partial list keeps changing as the search backtracks.
            policyMatches.add(new ArrayList<>(partial));
            return;
        }

        // The size of the partial match is the index of the next criteria to fill.
        MatchCriteria criteria = accepted.get(partial.size());
        for (Authenticator authenticator : authenticators) {
            boolean used = false;
            for (Match match : partial) {
                // Compared by identity, so each authenticator is used at most once in one match.
                used |= match.authenticator == authenticator;
            }
            if (!used && matches(criteria, authenticator, appID, isAuth)) {
                partial.add(new Match(authenticator, criteria));
                addPolicyMatches(accepted, authenticators, appID, isAuth, partial, policyMatches);
                // Removes the last pick, so the next authenticator can be tried for the same
                // criteria.
                partial.remove(partial.size() - 1);
            }
        }
    }

    /**
     * Each match holds distinct authenticators, so equal size plus finding every authenticator of
     * the first in the second means the two use the same set.
     */
    private static boolean sameAuthenticators(List<Match> first, List<Match> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (Match match : first) {
            boolean found = false;
            for (Match other : second) {
                found |= other.authenticator == match.authenticator;
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the authenticator meets every member the criteria sets. Key IDs must be registered
     * in the authenticator for the AppID. For Auth, a second-factor-only authenticator needs key
     * IDs in the criteria.
     */
    private boolean matches(MatchCriteria criteria, Authenticator authenticator, String appID, boolean isAuth) {
        AuthenticatorInfo info = authenticator.getAuthnrInfo();

        if (criteria.aaid != null && !containsIgnoreCase(criteria.aaid, info.aaid)) {
            return false;
        }
        // The vendor ID is the AAID part before '#'; for ABCD#1234 it is ABCD, compared ignoring
        // case. An authenticator without an AAID fails any vendor criteria.
        if (criteria.vendorID != null && (info.aaid == null || !containsIgnoreCase(criteria.vendorID, info.aaid.split("#")[0]))) {
            return false;
        }
        if (criteria.userVerification != null) {
            // Example: criteria 0x402 needs info.userVerification to be exactly 0x402, while
            // criteria 0x6 accepts an authenticator with 0x2 or 0x4 set.
            if ((criteria.userVerification & USER_VERIFY_ALL) != 0) {
                if (criteria.userVerification != info.userVerification) {
                    return false;
                }
            } else if ((criteria.userVerification & info.userVerification) == 0) {
                return false;
            }
        }
        // For these bitmask members, one shared bit is enough to pass.
        if (criteria.keyProtection != null && (criteria.keyProtection & info.keyProtection) == 0) {
            return false;
        }
        if (criteria.matcherProtection != null && (criteria.matcherProtection & info.matcherProtection) == 0) {
            return false;
        }
        if (criteria.attachmentHint != null && (criteria.attachmentHint & info.attachmentHint) == 0) {
            return false;
        }
        if (criteria.tcDisplay != null && (criteria.tcDisplay & info.tcDisplay) == 0) {
            return false;
        }
        if (criteria.authenticationAlgorithms != null && !criteria.authenticationAlgorithms.contains(info.authenticationAlgorithm)) {
            return false;
        }
        if (criteria.assertionSchemes != null && !criteria.assertionSchemes.contains(info.assertionScheme)) {
            return false;
        }
        // At least one attestation type must be shared, and an authenticator that reports none
        // fails.
        if (criteria.attestationTypes != null && (info.attestationTypes == null || Collections.disjoint(criteria.attestationTypes, info.attestationTypes))) {
            return false;
        }
        // An empty keyIDs list counts as no key IDs at all.
        if (criteria.keyIDs != null && !criteria.keyIDs.isEmpty()) {
            // Triggers a GetRegistrations ASM call the first time this authenticator is asked.
            if (Collections.disjoint(criteria.keyIDs, getRegisteredKeyIDs(authenticator, appID))) {
                return false;
            }
        } else if (isAuth && info.isSecondFactorOnly) {
            return false;
        }
        return true;
    }

    private static boolean containsIgnoreCase(List<String> values, String value) {
        for (String entry : values) {
            if (entry != null && entry.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The key IDs the authenticator holds for the AppID, read with the ASM's GetRegistrations
     * once per authenticator.
     */
    private List<String> getRegisteredKeyIDs(Authenticator authenticator, String appID) {
        List<String> keyIDs = mRegisteredKeyIDs.get(authenticator);
        if (keyIDs == null) {
            keyIDs = new ArrayList<>();
            AuthenticatorInfo info = authenticator.getAuthnrInfo();
            try {
                // No task is passed, so the ASM gets no activity; the version is the highest the
                // authenticator's ASM reports.
                ASMResponse asmResponse = sendAsmRequest(null, authenticator, Collections.max(info.asmVersions),
                        ASMRequest.RequestType.GetRegistrations, null, null);
                GetRegistrationsOut registrations = mGson.fromJson(asmResponse.responseData, GetRegistrationsOut.class);
                if (registrations != null && registrations.appRegs != null) {
                    for (GetRegistrationsOut.AppRegistration appRegistration : registrations.appRegs) {
                        // The AppID must match exactly, including case.
                        if (appID.equals(appRegistration.appID)) {
                            keyIDs.addAll(appRegistration.keyIDs);
                        }
                    }
                }
            } catch (UafException e) {
                // A failed GetRegistrations still caches an empty list, so for the rest of this
                // engine the authenticator meets no criteria that name key IDs.
                Logger.w(TAG, "GetRegistrations failed on " + authenticator.getId(), e);
            }
            mRegisteredKeyIDs.put(authenticator, keyIDs);
        }
        return keyIDs;
    }

    /**
     * The transaction the authenticator can display: the first of its content type and, for PNG,
     * of a PNG characteristics it supports. Null when the authenticator shows no transactions.
     */
    private AuthenticateIn.Transaction getTransaction(List<AuthenticateIn.Transaction> transactions, AuthenticatorInfo info) {
        // A tcDisplay of 0 means the authenticator shows no transactions at all.
        if (info.tcDisplay == 0) {
            return null;
        }
        for (AuthenticateIn.Transaction transaction : transactions) {
            // The content type must be exactly the authenticator's one; case counts.
            if (!transaction.contentType.equals(info.tcDisplayContentType)) {
                continue;
            }
            if (!PNG_CONTENT_TYPE.equals(transaction.contentType)) {
                return transaction;
            }
            if (info.tcDisplayPNGCharacteristics != null) {
                // Characteristics are compared as JSON trees, so every field must be equal for a
                // PNG transaction to be chosen.
                JsonElement characteristics = mGson.toJsonTree(transaction.tcDisplayPNGCharacteristics);
                for (DisplayPNGCharacteristicsDescriptor supported : info.tcDisplayPNGCharacteristics) {
                    if (mGson.toJsonTree(supported).equals(characteristics)) {
                        return transaction;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The first attestation type of the authenticator that the criteria allow.
     */
    private static short getAttestationType(AuthenticatorInfo info, MatchCriteria criteria) {
        // The authenticator's own order of attestation types decides which allowed one is used.
        for (Short attestationType : info.attestationTypes) {
            if (criteria.attestationTypes == null || criteria.attestationTypes.contains(attestationType)) {
                return attestationType;
            }
        }
        throw new UafException(Outcome.NO_MATCH, "No attestation type of " + info.aaid + " is allowed.");
    }

    /**
     * With more than one way to meet the policy, the user picks one in
     * SelectAuthenticatorActivity. Cancelling gives CANCELED.
     */
    private List<Match> selectAuthenticators(UafProcessor.UafRequestTask task, List<List<Match>> policyMatches) {
        // A single way to meet the policy is used without asking the user.
        if (policyMatches.size() == 1) {
            return policyMatches.get(0);
        }

        // The options are built in the same order as policyMatches, so the index returned by the
        // activity points straight into that list.
        ArrayList<List<AuthenticatorInfo>> choices = new ArrayList<>();
        for (List<Match> matches : policyMatches) {
            List<AuthenticatorInfo> infos = new ArrayList<>();
            for (Match match : matches) {
                infos.add(match.authenticator.getAuthnrInfo());
            }
            choices.add(infos);
        }

        Context context = task.mContext;
        Intent intent = new Intent(context, SelectAuthenticatorActivity.class);
        // NEW_TASK allows starting from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(SelectAuthenticatorActivity.KEY_SHOW_WHEN_LOCKED, task.mShowWhenLocked);
        Integer choice = (Integer) ActivityStarter.startActivityForResult(context, intent, choices, 0);
        // A missing or out-of-range choice is treated as the user cancelling.
        if (choice == null || choice < 0 || choice >= policyMatches.size()) {
            throw new UafException(Outcome.CANCELED, "No authenticator selected.");
        }
        return policyMatches.get(choice);
    }

    /**
     * Sends one ASM request to the authenticator and returns the ASM's response. A missing or
     * unreadable response gives FAILURE; an ASM error status gives its outcome.
     */
    private ASMResponse sendAsmRequest(UafProcessor.UafRequestTask task, Authenticator authenticator, Version asmVersion,
                                       ASMRequest.RequestType requestType, Object args, List<Extension> exts) {
        ASMRequest asmRequest = new ASMRequest();
        asmRequest.requestType = requestType;
        asmRequest.asmVersion = asmVersion;
        // The index from GetInfo tells the ASM which of its authenticators is meant.
        asmRequest.authenticatorIndex = authenticator.getAuthnrInfo().authenticatorIndex;
        if (args != null) {
            // GetRegistrations passes no args, so that request has no args member.
            asmRequest.args = mGson.toJsonTree(args).getAsJsonObject();
        }
        if (exts != null) {
            asmRequest.exts = exts;
        }

        // The activity is null for calls without a task, and for tasks that came in without an
        // activity.
        String response = authenticator.sendAsmRequest(mGson.toJson(asmRequest), task != null ? task.mActivity : null);
        ASMResponse asmResponse;
        try {
            // A null response string parses to null, which is then reported as FAILURE.
            asmResponse = mGson.fromJson(response, ASMResponse.class);
        } catch (JsonParseException e) {
            Logger.e(TAG, "Invalid ASM response from " + authenticator.getId(), e);
            asmResponse = null;
        }
        if (asmResponse == null) {
            throw new UafException(Outcome.FAILURE, "No ASM response to " + requestType);
        }
        if (asmResponse.getOutcome() != Outcome.SUCCESS) {
            throw new UafException(asmResponse.getOutcome(), "ASM " + requestType + " failed on " + authenticator.getId());
        }
        return asmResponse;
    }
}
