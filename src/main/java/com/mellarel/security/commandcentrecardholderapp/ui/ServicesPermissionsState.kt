/*
 * Bluetooth scan and connect permissions, and foreground and background location permissions, are
 * separate constants, so each missing one gets its own row.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

/**
 * A service or permission that is missing for NFC, Bluetooth or location based access. Each one is
 * shown as a row in the Access tab's section 0.
 */
enum class ServicesPermissionsState {
    NO_NFC_SERVICE,
    NO_BLUETOOTH_BUT_NFC_ENABLED,
    BLUETOOTH_DISABLED_IN_APP,
    NO_BLUETOOTH_SCAN_PERMISSION,
    NO_BLUETOOTH_CONNECT_PERMISSION,
    NO_BLUETOOTH_SERVICE,
    NO_LOCATION_SERVICE,
    NO_LOCATION_PERMISSION,
    NO_BACKGROUND_LOCATION_PERMISSION
}
