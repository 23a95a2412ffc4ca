package com.mellarel.security.commandcentrecardholderapp.ui

import com.mellarel.security.mobileaccess.MobileAccessState

/**
 * Returns false at the first listed error state. Otherwise it returns true, including for an empty
 * collection.
 */
fun Collection<MobileAccessState>.isBleScanningAvailable(): Boolean {
    for (mobileAccessState in this) {
        when (mobileAccessState) {
            MobileAccessState.ERROR_UNSUPPORTED_OS_VERSION,
            MobileAccessState.ERROR_NO_CREDENTIALS,
            MobileAccessState.ERROR_NO_BLE_FEATURE,
            MobileAccessState.BLE_ERROR_NO_BLUETOOTH_CONNECT_PERMISSION,
            MobileAccessState.BLE_ERROR_LOCATION_SERVICE_DISABLED,
            MobileAccessState.BLE_ERROR_NO_LOCATION_PERMISSION,
            MobileAccessState.BLE_ERROR_NO_BLUETOOTH_SCAN_PERMISSION,
            MobileAccessState.BLE_ERROR_DISABLED -> return false
            else -> continue
        }
    }
    return true
}
