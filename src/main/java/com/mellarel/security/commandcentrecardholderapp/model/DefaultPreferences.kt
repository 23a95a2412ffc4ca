/*
 * Stores the app's settings in one private SharedPreferences file and exposes each one as a typed
 * read/write property of Preferences. Getters read their key with a fallback default, so a key
 * that was never written yields that default without anything being stored. Most setters go
 * through the private set helpers at the bottom, which open an editor and call apply(). Enum
 * settings are saved as their numeric value and mapped back on read, with a default when mapping
 * yields null. The selected server is saved as one comma-joined string, with a read fallback to an
 * older key.
 */
package com.mellarel.security.commandcentrecardholderapp.model

import android.content.Context
import android.content.SharedPreferences
import com.mellarel.security.mobileaccess.BluetoothConnectionSensitivity
import com.mellarel.security.mobileaccess.BluetoothScanMode
import java.util.UUID

class DefaultPreferences(context: Context) : Preferences {
    companion object {
        val DEFAULT_VERBOSE_LOGGING_ENABLED = false
        const val DEFAULT_NFC_AUTOCONNECT = true

        const val DEFAULT_BACKGROUND_SCANNING_TIP_DISMISSED = false

        /**
         * Serves both as the name of the preferences file and as the prefix of every key below, so
         * changing it, or any key string, leaves values already saved on devices unreachable.
         */
        const val APPLICATION_PREFERENCES_KEY = "com.mellarel.security.connect"

        const val KEY_VERBOSE_LOGGING_ENABLED = "$APPLICATION_PREFERENCES_KEY.VERBOSE_LOGGING_ENABLED"
        const val KEY_CONNECT_SENSITIVITY = "$APPLICATION_PREFERENCES_KEY.CONNECT_SENSITIVITY"

        const val KEY_BLUETOOTH_CONNECT_PERMISSIONS_REFUSED = "$APPLICATION_PREFERENCES_KEY.BLUETOOTH_CONNECT_PERMISSIONS_REFUSED"
        const val KEY_BLUETOOTH_SCAN_PERMISSIONS_REFUSED = "$APPLICATION_PREFERENCES_KEY.BLUETOOTH_SCAN_PERMISSIONS_REFUSED"
        const val KEY_LOCATION_PERMISSIONS_REFUSED = "$APPLICATION_PREFERENCES_KEY.LOCATION_PERMISSIONS_REFUSED"
        const val KEY_NOTIFICATIONS_PERMISSIONS_REFUSED = "$APPLICATION_PREFERENCES_KEY.NOTIFICATIONS_PERMISSIONS_REFUSED"
        /**
         * The stored key text contains "KEY_LAST_APPLICATION_VERSION" even though the constant's
         * name lacks the KEY_ prefix; the stored string is what matters, so it must stay as it is.
         */
        const val LAST_APPLICATION_VERSION = "$APPLICATION_PREFERENCES_KEY.KEY_LAST_APPLICATION_VERSION"

        const val KEY_LAST_SELECTED_TAB_V2 = "$APPLICATION_PREFERENCES_KEY.KEY_LAST_SELECTED_TAB_V2"

        const val KEY_SHOULD_BE_SCANNING = "$APPLICATION_PREFERENCES_KEY.KEY_SHOULD_BE_SCANNING"
        const val DEFAULT_SHOULD_BE_SCANNING = true
        const val KEY_BACKGROUND_SCAN_MODE = "$APPLICATION_PREFERENCES_KEY.BACKGROUND_SCAN_MODE"
        val DEFAULT_BLE_SCANNING_MODE = BluetoothScanMode.FOREGROUND_ONLY
        const val KEY_BLE_ENABLED_IN_APP = "$APPLICATION_PREFERENCES_KEY.BLE_ENABLED_IN_APP"

        const val KEY_NFC_AUTOCONNECT = "$APPLICATION_PREFERENCES_KEY.NFC_AUTOCONNECT"

        const val KEY_BACKGROUND_SCANNING_TIP_DISMISSED = "$APPLICATION_PREFERENCES_KEY.KEY_BACKGROUND_SCANNING_TIP_DISMISSED"

        const val KEY_REGION_URL = "$APPLICATION_PREFERENCES_KEY.REGION_URL"
        const val KEY_CUSTOM_URL = "$APPLICATION_PREFERENCES_KEY.REGISTRATION_CUSTOM_URL"
        const val KEY_REGISTRATION_CODE = "$APPLICATION_PREFERENCES_KEY.REGISTRATION_CODE"
        const val KEY_DORROTRO_FAILURE_COUNTER = "$APPLICATION_PREFERENCES_KEY.DORROTRO_FAILURE_COUNTER"

        /**
         * Older format holding only the server UUID; it is read only as a fallback by
         * selectedSaltoServer and is removed when that setting is cleared.
         */
        const val KEY_SELECTED_SALTO_SERVER = "$APPLICATION_PREFERENCES_KEY.SELECTED_SALTO_SERVER_UUID"
        const val KEY_SELECTED_SALTO_SERVER_V2 = "$APPLICATION_PREFERENCES_KEY.SELECTED_SALTO_SERVER_V2"

        const val KEY_FAVOURITE_TOTP_CREDENTIAL_ID = "$APPLICATION_PREFERENCES_KEY.KEY_FAVOURITE_TOTP_CREDENTIAL_ID"
        const val KEY_DIGITAL_ID_TAB_ADDED = "$APPLICATION_PREFERENCES_KEY.KEY_DIGITAL_ID_TAB_ADDED"
    }

    private val mPreferences: SharedPreferences = context.getSharedPreferences(APPLICATION_PREFERENCES_KEY, Context.MODE_PRIVATE)

    override var shouldBeScanning: Boolean
        get() = mPreferences.getBoolean(KEY_SHOULD_BE_SCANNING, DEFAULT_SHOULD_BE_SCANNING)
        set(prefValue) {
            setBool(KEY_SHOULD_BE_SCANNING, prefValue)
        }

    override var bluetoothScanMode: BluetoothScanMode
        get() = BluetoothScanMode.from(mPreferences.getInt(KEY_BACKGROUND_SCAN_MODE, DEFAULT_BLE_SCANNING_MODE.value))
            ?: DEFAULT_BLE_SCANNING_MODE
        set(prefValue) {
            setInt(KEY_BACKGROUND_SCAN_MODE, prefValue.value)
        }

    /**
     * Defaults to true inline rather than through a companion constant.
     */
    override var isBluetoothEnabledInApp: Boolean
        get() = mPreferences.getBoolean(KEY_BLE_ENABLED_IN_APP, true)
        set(prefValue) = setBool(KEY_BLE_ENABLED_IN_APP, prefValue)

    override var isNfcAutoconnectEnabled: Boolean
        get() = mPreferences.getBoolean(KEY_NFC_AUTOCONNECT, DEFAULT_NFC_AUTOCONNECT)
        set(prefValue) = setBool(KEY_NFC_AUTOCONNECT, prefValue)

    override var isBackgroundScanningTipDismissed: Boolean
        get() = mPreferences.getBoolean(
            KEY_BACKGROUND_SCANNING_TIP_DISMISSED,
            DEFAULT_BACKGROUND_SCANNING_TIP_DISMISSED
        )
        set(prefValue) = setBool(KEY_BACKGROUND_SCANNING_TIP_DISMISSED, prefValue)

    override var isLocationPermissionRefused: Boolean
        get() = mPreferences.getBoolean(KEY_LOCATION_PERMISSIONS_REFUSED, false)
        set(prefValue) = setBool(KEY_LOCATION_PERMISSIONS_REFUSED, prefValue)

    override var isBluetoothScanPermissionRefused: Boolean
        get() = mPreferences.getBoolean(KEY_BLUETOOTH_SCAN_PERMISSIONS_REFUSED, false)
        set(prefValue) = setBool(KEY_BLUETOOTH_SCAN_PERMISSIONS_REFUSED, prefValue)

    override var isBluetoothConnectPermissionRefused: Boolean
        get() = mPreferences.getBoolean(KEY_BLUETOOTH_CONNECT_PERMISSIONS_REFUSED, false)
        set(prefValue) = setBool(KEY_BLUETOOTH_CONNECT_PERMISSIONS_REFUSED, prefValue)

    /**
     * The setter overwrites the stored count; any incrementing or resetting is left to callers.
     */
    override var dorroTroFailureCounter: Int
        get() = mPreferences.getInt(KEY_DORROTRO_FAILURE_COUNTER, 0)
        set(prefValue) = setInt(KEY_DORROTRO_FAILURE_COUNTER, prefValue)

    // Stored as the raw bits of the double value
    override var bluetoothConnectionSensitivity: BluetoothConnectionSensitivity
        get() {
            // The default of 0 bits decodes to 0.0; whenever from() cannot map the decoded value,
            // NORMAL is returned. toRawBits and fromBits round-trip exactly, so from() receives
            // the same double the setter saved.
            val sensitivity = mPreferences.getLong(KEY_CONNECT_SENSITIVITY, 0)
            return BluetoothConnectionSensitivity.from(Double.fromBits(sensitivity))
                ?: BluetoothConnectionSensitivity.NORMAL
        }
        set(prefValue) = setLong(KEY_CONNECT_SENSITIVITY, prefValue.value.toRawBits())

    override var isVerboseLoggingEnabled: Boolean
        get() = mPreferences.getBoolean(KEY_VERBOSE_LOGGING_ENABLED, DEFAULT_VERBOSE_LOGGING_ENABLED)
        set(prefValue) = setBool(KEY_VERBOSE_LOGGING_ENABLED, prefValue)

    override var lastApplicationVersion: String
        get() = mPreferences.getString(LAST_APPLICATION_VERSION, null) ?: ""
        set(prefValue) = setString(LAST_APPLICATION_VERSION, prefValue)

    override var lastSelectedTab: String
        get() = mPreferences.getString(KEY_LAST_SELECTED_TAB_V2, null) ?: "access"
        set(prefValue) = setString(KEY_LAST_SELECTED_TAB_V2, prefValue)

    override var isDigitalIdTabAdded: Boolean
        get() = mPreferences.getBoolean(KEY_DIGITAL_ID_TAB_ADDED, false)
        set(prefValue) = setBool(KEY_DIGITAL_ID_TAB_ADDED, prefValue)

    /**
     * Nullable: putString with null removes the key, so assigning null makes later reads return
     * null.
     */
    override var cloudRegionUrl: String?
        get() = mPreferences.getString(KEY_REGION_URL, null)
        set(value) = mPreferences.edit().putString(KEY_REGION_URL, value).apply()

    override var cloudCustomUrl: String
        get() = mPreferences.getString(KEY_CUSTOM_URL, null) ?: ""
        set(value) = setString(KEY_CUSTOM_URL, value)

    override var lastCredentialRegistrationCode: String
        get() = mPreferences.getString(KEY_REGISTRATION_CODE, null) ?: ""
        set(value) = setString(KEY_REGISTRATION_CODE, value)

    // Stored as "serverId,credentialId"; falls back to the older key holding only the server id
    override var selectedSaltoServer: SaltoServerPreference?
        get() = mPreferences.getString(KEY_SELECTED_SALTO_SERVER_V2, null).orEmpty()
            .split(',')
            .let {
                try {
                    // Example: "uuid,cred" splits into two parts and yields that pair. When the V2
                    // key is missing, orEmpty() gives "" and split gives one empty part, so the
                    // older key is tried. A value with more than one comma is treated the same
                    // way.
                    val saltoServerId = if (it.size == 2) {
                        UUID.fromString(it[0]) to it[1]
                    } else {
                        // UUID.fromString throws IllegalArgumentException on a malformed id, from
                        // either key, which the catch below turns into null.
                        val secureServerId = mPreferences.getString(KEY_SELECTED_SALTO_SERVER, null)?.let { id -> UUID.fromString(id) }
                        // Values from the older key carry no credential id, so it becomes an empty
                        // string.
                        secureServerId?.let { id -> id to "" }
                    }

                    // Null here means neither key held a usable value.
                    saltoServerId?.let { (id, credentialId) ->
                        SaltoServerPreference(
                            saltoServerId = id,
                            credentialId = credentialId
                        )
                    }
                } catch (ex: IllegalArgumentException) {
                    // A corrupt stored id reads as no selection rather than crashing the caller.
                    null
                }
            }

        set(value) {
            if (value != null) {
                // Must match the "id,credential" shape that the getter's size == 2 check expects.
                // The older key is not removed here, but the getter never reads it while this
                // value splits into exactly two parts.
                setString(
                    KEY_SELECTED_SALTO_SERVER_V2,
                    "${value.saltoServerId},${value.credentialId}"
                )
            } else {
                // Both keys are removed so the getter's fallback cannot bring back a legacy server
                // id after the selection is cleared.
                mPreferences.edit()
                    .remove(KEY_SELECTED_SALTO_SERVER_V2)
                    .remove(KEY_SELECTED_SALTO_SERVER)
                    .apply()
            }
        }

    /**
     * Nullable like cloudRegionUrl: assigning null removes the key.
     */
    override var favouriteTotpCredentialId: String?
        get() = mPreferences.getString(KEY_FAVOURITE_TOTP_CREDENTIAL_ID, null)
        set(value) = mPreferences.edit().putString(KEY_FAVOURITE_TOTP_CREDENTIAL_ID, value).apply()

    override var isNotificationPermissionRefused: Boolean
        get() = mPreferences.getBoolean(KEY_NOTIFICATIONS_PERMISSIONS_REFUSED, false)
        set(prefValue) = setBool(KEY_NOTIFICATIONS_PERMISSIONS_REFUSED, prefValue)

    /**
     * Each helper updates the in-memory values at once and writes to disk asynchronously through
     * apply(), so no success or failure result reaches the caller.
     */
    private fun setInt(key: String, value: Int) {
        mPreferences.edit().putInt(key, value).apply()
    }

    private fun setLong(key: String, value: Long) {
        mPreferences.edit().putLong(key, value).apply()
    }

    private fun setBool(key: String, value: Boolean) {
        mPreferences.edit().putBoolean(key, value).apply()
    }

    private fun setString(key: String, value: String) {
        mPreferences.edit().putString(key, value).apply()
    }
}
