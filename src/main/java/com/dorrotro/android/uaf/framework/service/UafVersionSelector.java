/*
 * Parses a request's message array into entries keyed by protocol version, keeping only versions
 * in FC_VERSION_SET, and caches that map. Once the map exists, authenticators are assigned to
 * entries by matching their assertion scheme and ASM versions. getSupportedMessageMap must succeed
 * before getAvailableMessages is called, because the latter reads the cached map directly. Every
 * entry shares one UafEngine.
 */
package com.dorrotro.android.uaf.framework.service;

import com.garletra.uaf.ver0100.engine.UafEngine;
import com.garletra.uaf.ver0100.message.StrictTypeAdapter;
import com.garletra.uaf.ver0100.types.UafException;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.dorrotro.android.client.asm.api.uaf.json.Version;
import com.dorrotro.android.client.extension.ExtensionManager;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UafVersionSelector {

    private static final String TAG = UafVersionSelector.class.getSimpleName();

    /**
     * Holds one request version's parsed message and engine. The processor sets extensionManager
     * later, and getAvailableMessages fills authenticators.
     */
    public static class SupportedMessage {
        public ExtensionManager extensionManager;
        public Object           uafMessage;
        public UafEngine        uafEngine;
        public List<Authenticator> authenticators;

        public SupportedMessage(UafEngine uafEngine) {
            this.uafEngine = uafEngine;
            this.authenticators = new ArrayList<>();
        }
    }

    /**
     * Maps each accepted request version to the protocol versions an authenticator may use for it.
     * Here each version maps only to itself.
     */
    public static final Map<Version, List<Version>> FC_VERSION_SET;
    static {
        FC_VERSION_SET = new HashMap<Version, List<Version>>();
        FC_VERSION_SET.put(new Version((short)1, (short)0), Collections.singletonList(new Version((short)1, (short)0)));
        FC_VERSION_SET.put(new Version((short)1, (short)1), Collections.singletonList(new Version((short)1, (short)1)));
    }

    /**
     * Maps an assertion scheme to the message versions it can serve. The double-brace initialiser
     * builds an anonymous HashMap subclass holding one scheme.
     */
    public static final Map<String, List<Version>> AS_UPV_SET;
    static {
        AS_UPV_SET = new HashMap<String, List<Version>>() {{
            final List<Version> schemeVersions = new ArrayList<>();
            schemeVersions.add(new Version((short)1, (short)0));
            schemeVersions.add(new Version((short)1, (short)1));
            put("UAFV1TLV", schemeVersions);
        }};
    }

    private Map<Version, SupportedMessage> mSupportedMessages = null;
    private UafProcessor.UafRequestTask mTask;

    public UafVersionSelector(UafProcessor.UafRequestTask task) {
        mTask = task;
    }

    /**
     * The result is computed once and cached. A failure throws each time, because the cache is
     * assigned only once parsing has succeeded.
     */
    public Map<Version, SupportedMessage> getSupportedMessageMap() {
        if (mSupportedMessages != null)
            return mSupportedMessages;

        Map<Version, SupportedMessage> supportedMessages = new HashMap<>();
        List<Version> messageVersions = new ArrayList<Version>();

        UafEngine uafEngine = new UafEngine();
        try {
            JsonArray messages = (JsonArray) new JsonParser().parse(mTask.mUafMessage);
            for (JsonElement messageElement : messages) {
                JsonObject message = messageElement.getAsJsonObject();
                JsonElement headerElement = message.get("header");
                if (headerElement == null || !headerElement.isJsonObject()) {
                    throw new UafException(Outcome.PROTOCOL_ERROR, "Invalid message header.");
                }
                Gson gson = StrictTypeAdapter.GsonBuilder().create();
                Version version = gson.fromJson(headerElement.getAsJsonObject().get("upv"), Version.class);
                if (version == null || !version.isValid()) {
                    throw new UafException(Outcome.PROTOCOL_ERROR, "Invalid UPV.");
                }
                // The duplicate check also covers unsupported versions: two messages with the same
                // unsupported upv still fail as Duplicate UPV.
                if (messageVersions.contains(version)) {
                    throw new UafException(Outcome.PROTOCOL_ERROR, "Duplicate UPV.");
                }
                messageVersions.add(version);
                // Messages with unsupported versions are skipped without error, as long as at
                // least one supported version remains.
                if (FC_VERSION_SET.containsKey(version)) {
                    SupportedMessage supportedMessage = new SupportedMessage(uafEngine);
                    supportedMessage.uafMessage = uafEngine.parseRequest(messageElement);
                    supportedMessages.put(version, supportedMessage);
                }
            }
        } catch (JsonParseException e) {
            Logger.e(TAG, "Failed to parse json", e);
            throw new UafException(Outcome.PROTOCOL_ERROR);
        } catch (ClassCastException e) {
            Logger.e(TAG, "UAF message object is not JSON array", e);
            throw new UafException(Outcome.PROTOCOL_ERROR);
        }

        if (supportedMessages.isEmpty()) {
            Logger.e(TAG, "Messages with supported versions were not found.");
            throw new UafException(Outcome.NOT_COMPATIBLE);
        }

        return mSupportedMessages = supportedMessages;
    }

    /**
     * The highest-version message is used to fetch candidate authenticators. For each one, its
     * scheme's versions are narrowed to the request's versions and the highest is taken. That
     * version's allowed protocol versions are then narrowed to the authenticator's asmVersions.
     * Example: request 1.0 and 1.1, scheme versions [1.0, 1.1], so max 1.1 and allowed [1.1]. With
     * asmVersions [1.0] the authenticator is dropped. With [1.0, 1.1] it gets version 1.1 and
     * joins the 1.1 entry.
     */
    public List<SupportedMessage> getAvailableMessages() {
        Version maxMessageVersion = Collections.max(mSupportedMessages.keySet());
        SupportedMessage maxMessage = mSupportedMessages.get(maxMessageVersion);

        List<Authenticator> authenticators = maxMessage.uafEngine.getAuthenticators(mTask, maxMessage.uafMessage);
        for (Authenticator authnr: authenticators) {
            AuthenticatorInfo authnrInfo = authnr.getAuthnrInfo();
            List<Version> authnrVersions = new ArrayList<>();
            authnrVersions.addAll(AS_UPV_SET.get(authnrInfo.assertionScheme));
            authnrVersions.retainAll(mSupportedMessages.keySet());
            Version maxAuthnrVersion = Collections.max(authnrVersions);
            List<Version> protocolVersions = new ArrayList<>();
            protocolVersions.addAll(FC_VERSION_SET.get(maxAuthnrVersion));
            protocolVersions.retainAll(authnrInfo.asmVersions);
            if (!protocolVersions.isEmpty()) {
                authnr.setVersion(Collections.max(protocolVersions));
                mSupportedMessages.get(maxAuthnrVersion).authenticators.add(authnr);
            }
        }
        List<SupportedMessage> supportedMessageList = new ArrayList<>();
        for (SupportedMessage message : mSupportedMessages.values()) {
            if (message.authenticators.size() > 0) {
                supportedMessageList.add(message);
            }
        }
        // A check-policy request may return an empty list. Any other request with no matching
        // authenticator throws NO_MATCH, which the processor treats as a reason to try the next
        // client.
        if (!mTask.mCheckPolicy && supportedMessageList.isEmpty()) {
            Logger.e(TAG, "Authenticators with supported versions were not found.");
            throw new UafException(Outcome.NO_MATCH);
        }
        return supportedMessageList;
    }
}
