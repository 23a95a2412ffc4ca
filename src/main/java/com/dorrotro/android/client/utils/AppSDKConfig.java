/*
 * Holds a process-wide JSON settings tree. The constructor first fills built-in defaults, then
 * overlays every top-level entry from the app's raw resource named mfac_config, so a file value
 * replaces the default of the same name. getInstance builds the single instance on first use with
 * the Context it is given, and later Context arguments are ignored. get and set hand out and take
 * in deep copies, so the stored tree changes only through set, and both lock on the instance.
 */
package com.dorrotro.android.client.utils;

import android.content.Context;
import android.content.res.Resources;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

public class AppSDKConfig {
    /**
     * Each constant's name() is the JSON property key used both in the tree and in mfac_config.
     * customClient, customExtensions and pinLength get no default, so get returns null for them
     * unless the file or set supplies one.
     */
    public static enum Key {
        usePreloadedOnly,
        useAidlService,
        customClient,
        sendSafetyNet,
        sendLocation,
        sendKSAttestation,
        sendJailBreakRiskSignal,
        asmSelectionEnabled,
        allowedSslProtocols,
        clientOrder,
        hideDuplicateMethods,
        multiProtocolSupport,
        customExtensions,
        asmFixes,
        sendFakeUVI,
        pinLength,
        appLinkBrowsers,
        startOnNotificataion,
        pinConfirmationButton,
        enableRsa,
        expireKeysIn2038
    }

    /**
     * These values are stored as strings for the send* settings, and all four of those default to
     * requested.
     */
    public enum ExtensionMode {
        always,
        never,
        requested
    }

    private static final String logTag = AppSDKConfig.class.getSimpleName();

    /**
     * volatile lets the unlocked check in getInstance see a fully built instance without taking
     * the lock.
     */
    private static volatile AppSDKConfig instance = null;
    private final JsonParser parser = new JsonParser();
    private JsonObject config = new JsonObject();

    private AppSDKConfig(Context context) {
        config.addProperty(Key.usePreloadedOnly.name(), false);
        config.addProperty(Key.useAidlService.name(), false);
        config.addProperty(Key.sendSafetyNet.name(), ExtensionMode.requested.name());
        config.addProperty(Key.sendLocation.name(), ExtensionMode.requested.name());
        config.addProperty(Key.sendKSAttestation.name(), ExtensionMode.requested.name());
        config.addProperty(Key.sendJailBreakRiskSignal.name(), ExtensionMode.requested.name());
        config.addProperty(Key.asmSelectionEnabled.name(), true);
        // Gson stores a null value as JsonNull, so the key is present and get returns a JsonNull,
        // not null, until a protocol list is supplied.
        config.add(Key.allowedSslProtocols.name(), null);

        JsonArray array = new JsonArray();
        array.add(new JsonPrimitive("LOCAL"));
        config.add(Key.clientOrder.name(), array);
        config.addProperty(Key.hideDuplicateMethods.name(), true);
        config.addProperty(Key.multiProtocolSupport.name(), false);
        config.addProperty(Key.sendFakeUVI.name(), false);
        config.addProperty(Key.startOnNotificataion.name(), true);
        config.addProperty(Key.pinConfirmationButton.name(), true);
        config.addProperty(Key.enableRsa.name(), true);
        config.addProperty(Key.expireKeysIn2038.name(), false);

        JsonArray browsers = new JsonArray();
        browsers.add(new JsonPrimitive("android:apk-key-hash:OJGKRT0HGZNU+LGa8F7GViztV4g"));
        config.add(Key.appLinkBrowsers.name(), browsers);

        // A file entry named asmFixes replaces this whole object rather than merging single keys,
        // because storeEntry swaps top-level entries in full.
        JsonObject fixes = new JsonObject();

        JsonObject fixedMetadata = new JsonObject();
        fixedMetadata.addProperty("title", "fujitsu_iris_title");
        fixedMetadata.addProperty("description", "fujitsu_iris_description");
        fixedMetadata.addProperty("noExtensions", "true");
        fixedMetadata.addProperty("userVerification", 0x41);
        fixes.add("0011#0701", fixedMetadata);

        fixedMetadata = new JsonObject();
        fixedMetadata.addProperty("title", "fujitsu_iris_title");
        fixedMetadata.addProperty("description", "fujitsu_iris_description");
        fixedMetadata.addProperty("noExtensions", "true");
        fixedMetadata.addProperty("userVerification", 0x41);
        fixes.add("0011#6701", fixedMetadata);


        fixedMetadata = new JsonObject();
        fixedMetadata.addProperty("title", "fujitsu_fp_title");
        fixedMetadata.addProperty("description", "fujitsu_fp_description");
        fixedMetadata.addProperty("noExtensions", "true");
        fixedMetadata.addProperty("userVerification", 0x3);
        fixes.add("0011#6201", fixedMetadata);

        fixedMetadata = new JsonObject();
        fixedMetadata.addProperty("title", "fujitsu_fp_title");
        fixedMetadata.addProperty("description", "fujitsu_fp_description");
        fixedMetadata.addProperty("noExtensions", "true");
        fixedMetadata.addProperty("userVerification", 0x3);
        fixes.add("0011#0201", fixedMetadata);

        fixedMetadata = new JsonObject();
        fixedMetadata.addProperty("title", "sharp_fp_title");
        fixedMetadata.addProperty("description", "sharp_fp_description");
        fixedMetadata.addProperty("noExtensions", "true");
        fixedMetadata.addProperty("userVerification", 0x3);
        fixedMetadata.addProperty("icon", "nnl_asm_native_fps_launcher_icon");
        fixes.add("0010#0001", fixedMetadata);

        fixedMetadata = new JsonObject();
        fixedMetadata.addProperty("title", "sony_fp_title");
        fixedMetadata.addProperty("description", "sony_fp_description");
        fixedMetadata.addProperty("noExtensions", "true");
        fixedMetadata.addProperty("userVerification", 0x3);
        fixedMetadata.addProperty("icon", "nnl_asm_native_fps_launcher_icon");
        fixes.add("0018#0001", fixedMetadata);

        config.add(Key.asmFixes.name(), fixes);

        // Store configuration file settings
        Resources resources;
        InputStreamReader input = null;
        try {
            resources = context.getResources();

            // getIdentifier returns 0 when no such raw resource exists. openRawResource(0) then
            // throws NotFoundException, and the catch logs a warning and returns, so only the
            // defaults remain.
            int id = resources.getIdentifier("mfac_config", "raw", context.getPackageName());
            input = new InputStreamReader(resources.openRawResource(id), Charsets.utf8Charset);
        } catch (Resources.NotFoundException re) {
            Logger.w(logTag, "MFAC configuration file not found");
            return;
        }

        try {
            // The whole file is parsed before any entry is stored, so a JsonParseException leaves
            // every default intact. Names outside Key are stored but cannot be read through get.
            JsonObject fileConfig = (JsonObject) parser.parse(input);
            Logger.i("ConfigReporter", "--- Read from mfac_config ---");
            for (Map.Entry<String, JsonElement> entry : fileConfig.entrySet()) {
                storeEntry(entry.getKey(), entry.getValue());
            }
            Logger.i("ConfigReporter", "-----------------------------");
        } catch (JsonParseException ex) {
            Logger.w(logTag, "Could not read MFAC configuration file");
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                Logger.w(logTag, "Could not close MFAC configuration file");
            }
        }
    }

    /**
     * The lock is taken only while no instance exists yet.
     */
    public static AppSDKConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (AppSDKConfig.class) {
                if (instance == null) {
                    instance = new AppSDKConfig(context);
                }
            }
        }
        return instance;
    }

    /**
     * Each stored pair is also logged under ConfigReporter, covering both file entries and later
     * set calls.
     */
    private void storeEntry(String key, JsonElement value) {
        config.add(key, value);
        Logger.i("ConfigReporter", key + ": " + config.get(key));
    }

    public synchronized JsonElement get(Key key) {
        return copyElement(config.get(key.name()));
    }

    public synchronized void set(Key key, JsonElement value) {
        storeEntry(key.name(), copyElement(value));
    }

    /**
     * Makes a deep copy by writing the element as JSON text and parsing it back. For example,
     * get(clientOrder) returns a new array ["LOCAL"], and adding to that array leaves the stored
     * one unchanged. null stays null.
     */
    private JsonElement copyElement(JsonElement e) {
        if (e != null) {
            return parser.parse(e.toString());
        } else {
            return null;
        }
    }
}
