/*
 * Declares the settings the app reads and writes as mutable properties. Callers get and set
 * Bluetooth, cloud URL, credential, tab and permission-refusal state through this one interface,
 * without depending on how it is stored.
 */
package com.mellarel.security.commandcentrecardholderapp.model

import com.mellarel.security.mobileaccess.BluetoothConnectionSensitivity
import com.mellarel.security.mobileaccess.BluetoothScanMode

interface Preferences {

    var bluetoothConnectionSensitivity: BluetoothConnectionSensitivity
    var bluetoothScanMode: BluetoothScanMode
    var cloudCustomUrl: String
    /**
     * Unlike cloudCustomUrl, this is nullable, so callers must allow for no region being set.
     */
    var cloudRegionUrl: String?
    var favouriteTotpCredentialId: String?
    var lastApplicationVersion: String
    var lastCredentialRegistrationCode: String
    var lastSelectedTab: String
    /**
     * A plain Int with no bounds or reset rule set by the interface.
     */
    var dorroTroFailureCounter: Int
    /**
     * Nullable, so readers must handle an absent value.
     */
    var selectedSaltoServer: SaltoServerPreference?
    var shouldBeScanning: Boolean

    /**
     * Each is-prefixed flag holds a single yes/no state, such as a dismissed tip or a refused
     * permission.
     */
    var isBackgroundScanningTipDismissed: Boolean
    var isBluetoothConnectPermissionRefused: Boolean
    var isBluetoothEnabledInApp: Boolean
    var isBluetoothScanPermissionRefused: Boolean
    var isDigitalIdTabAdded: Boolean
    var isLocationPermissionRefused: Boolean
    var isNfcAutoconnectEnabled: Boolean
    var isNotificationPermissionRefused: Boolean
    var isVerboseLoggingEnabled: Boolean
}
