package com.mellarel.security.commandcentrecardholderapp.ui

import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.RecyclerViewTableAdapter
import com.mellarel.security.commandcentrecardholderapp.model.Preferences
import com.mellarel.security.mobileaccess.AccessResult
import com.mellarel.security.mobileaccess.AutomaticAccessListener
import com.mellarel.security.mobileaccess.BluetoothScanMode
import com.mellarel.security.mobileaccess.MobileAccess
import com.mellarel.security.mobileaccess.ReaderAttributes
import com.mellarel.security.mobileaccess.ReaderUpdateListener
import com.mellarel.security.mobileaccess.SaltoAccessListener
import com.mellarel.security.mobileaccess.SaltoKeyIdentifier
import com.mellarel.security.mobileaccess.SaltoUpdateListener
import com.mellarel.security.mobileaccess.SdkFeatureStateListener
import com.mellarel.security.mobileaccess.SdkStateListener
import java.util.Date
import kotlin.jvm.JvmStatic

/**
 * The mobile credentials fragment that shows feedback and instructions based on the user's device capability
 * or state (such as Bluetooth being disabled and/or no permissions)
 */
class AccessFragment : TabBarFragment(), RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface, SdkStateListener, ReaderUpdateListener,
    AutomaticAccessListener, SaltoUpdateListener, SaltoAccessListener, SdkFeatureStateListener {

    companion object {

        // Lists the services and permissions that are missing for NFC, Bluetooth and location based access
        @JvmStatic
        fun computeMissingServicesPermissions(nfc: FeatureStatus,
                                              ble: FeatureStatus,
                                              location: FeatureStatus,
                                              backgroundLocation: FeatureStatus,
                                              bluetoothScan: FeatureStatus,
                                              bluetoothConnect: FeatureStatus): ArrayList<ServicesPermissionsState> {

            val missingList = arrayListOf<ServicesPermissionsState>()
            val nfcServiceEnabledAndCapable = nfc.isCapable() && nfc.isEnabled() && nfc.isPermitted()
            // NFC being switched off is reported only for a capable, permitted device. Devices
            // without NFC never get an NFC entry.
            if (nfc.isCapable() && nfc.isPermitted() && !nfc.isEnabled()) {
                missingList.add(ServicesPermissionsState.NO_NFC_SERVICE)
            }

            if (nfcServiceEnabledAndCapable && (!ble.isEnabled() || (!location.isEnabled() || !location.isPermitted()))) {
                missingList.add(ServicesPermissionsState.NO_BLUETOOTH_BUT_NFC_ENABLED)
            }
            if (!ble.isPermitted()) {
                if (nfcServiceEnabledAndCapable) {
                    if (!missingList.contains(ServicesPermissionsState.NO_BLUETOOTH_BUT_NFC_ENABLED)) {
                        missingList.add(ServicesPermissionsState.NO_BLUETOOTH_BUT_NFC_ENABLED)
                    }
                } else {
                    missingList.add(ServicesPermissionsState.BLUETOOTH_DISABLED_IN_APP)
                }
                // Returns early when Bluetooth is not permitted, so no scan, connect,
                // Bluetooth-off or location entries are added after it. For example, NFC capable,
                // enabled and permitted with Bluetooth not permitted gives only
                // [NO_BLUETOOTH_BUT_NFC_ENABLED]. Without usable NFC it gives
                // [BLUETOOTH_DISABLED_IN_APP].
                return missingList
            } else {
                // Scan and connect permissions are checked only when both are capable. A missing
                // scan permission takes precedence, so at most one of the two entries is added.
                if (bluetoothConnect.isCapable() && bluetoothScan.isCapable()) {
                    if (!bluetoothScan.isPermitted()) {
                        missingList.add(ServicesPermissionsState.NO_BLUETOOTH_SCAN_PERMISSION)
                    } else if (!bluetoothConnect.isPermitted()) {
                        missingList.add(ServicesPermissionsState.NO_BLUETOOTH_CONNECT_PERMISSION)
                    }
                }
            }

            if (!ble.isEnabled()) {
                // A missing scan permission already covers Bluetooth being off, so the Bluetooth
                // service entry is left out in that case.
                if (!missingList.contains(ServicesPermissionsState.NO_BLUETOOTH_SCAN_PERMISSION)) {
                    missingList.add(ServicesPermissionsState.NO_BLUETOOTH_SERVICE)
                }
            }
            if (location.isCapable()) {
                if (!location.isEnabled()) {
                    missingList.add(ServicesPermissionsState.NO_LOCATION_SERVICE)
                }
                // Location permission entries are reported only once Bluetooth is permitted and on
                // and location is enabled. Until then the earlier entries are the ones shown.
                if (ble.isPermitted() && ble.isEnabled() && location.isEnabled()) {
                    if (!location.isPermitted()) {
                        missingList.add(ServicesPermissionsState.NO_LOCATION_PERMISSION)
                    }
                    if (backgroundLocation.isCapable() && backgroundLocation.isEnabled() && !backgroundLocation.isPermitted()) {
                        missingList.add(ServicesPermissionsState.NO_BACKGROUND_LOCATION_PERMISSION)
                    }
                }
            }
        return missingList
        }

        @JvmStatic
        fun buildViewState(
            old: LogicalState,
            new: LogicalState,
            displayedReaders: List<ReaderAttributes>
        ): ViewState {

            if (new.deviceNotSupported) {
                // Every other field keeps its default, so lists, the tip, Salto and scanning
                // feedback are all hidden.
                return ViewState(userMessage = R.string.feedback_device_not_supported)
            }

            val nfcStatus = new.nfcStatus

            // The background location hint applies if
            // 1. the device is not NFC capable and
            // 2. Bluetooth scans in the background while the screen is on and
            // 3. Bluetooth scanning is available
            // It is only shown while the user has not dismissed the tip
            val backgroundLocationTip = if (
                (!nfcStatus.isCapable() && new.bluetoothScanMode == BluetoothScanMode.BACKGROUND_SCREEN_ON)
                && new.isBluetoothScanningAvailable
            ) {
                true
            } else {
                false
            }
            val missingServicesPermissions = computeMissingServicesPermissions(new.nfcStatus, new.bleStatus, new.locationStatus, new.backgroundLocationStatus, new.bluetoothScanStatus, new.bluetoothConnectStatus)
            // The "no nearby devices" message appears only when nothing else explains an empty
            // list. Scanning must be available and wanted, and no service or permission may be
            // missing.
            val noNearbyDevices = if (
                new.isBluetoothScanningAvailable &&
                new.shouldBeScanning &&
                displayedReaders.isEmpty() &&
                missingServicesPermissions.isEmpty()
            ) {
                R.string.feedback_no_nearby_devices
            } else {
                // Return null to display nothing
                null
            }

            // Compared with the clock when the state is built. A missing key or missing expiry
            // time counts as not expired.
            val saltoActiveKeyExpiredOnLoad = new.activeSaltoKey?.expiryTime?.before(Date(System.currentTimeMillis())) == true

            // Filter out permissions that should not appear under the Salto interface
            val nonBleServicesMissingPermissions = missingServicesPermissions.filter {
                // Only Bluetooth and location problems that block Salto are kept. For example,
                // [NO_NFC_SERVICE, NO_LOCATION_SERVICE] becomes [NO_LOCATION_SERVICE].
                !listOf(
                    ServicesPermissionsState.NO_BACKGROUND_LOCATION_PERMISSION,
                    ServicesPermissionsState.NO_NFC_SERVICE,
                    ServicesPermissionsState.NO_BLUETOOTH_BUT_NFC_ENABLED
                ).contains(it)
            }

            // Salto stays hidden without an active key or while scanning is off, even if saltoKeys
            // is not empty.
            val saltoState = if (new.activeSaltoKey == null || !new.shouldBeScanning) {
                SaltoViewState.HIDDEN_NO_KEYS
            } else if (nonBleServicesMissingPermissions.isNotEmpty()) {
                SaltoViewState.SHOWN_WITH_ERROR
            } else {
                SaltoViewState.SHOWN
            }

            return ViewState(
                recyclerViewVisible = new.shouldBeScanning && !new.deviceNotSupported && noNearbyDevices == null,
                backgroundHintTipVisible = (!new.backgroundTipDismissed) && backgroundLocationTip,
                isBleOrNfcScanningAvailable = (new.isBluetoothScanningAvailable || (nfcStatus.isCapable() && nfcStatus.isEnabled())),
                scanningDisabledFeedbackVisible = !new.shouldBeScanning,
                missingServicesPermissions = missingServicesPermissions,
                userMessage = noNearbyDevices,
                isConnecting = new.isConnecting,
                accessResult = new.accessResult,
                connectingReaderId = new.connectingReaderId,
                saltoViewState = saltoState,
                activeSaltoKey = new.activeSaltoKey,
                saltoKeys = new.saltoKeys,
                activeKeyExpired = saltoActiveKeyExpiredOnLoad
            )
        }

        /**
         * Writes the setting to preferences and also passes it to the SDK, so the stored value and
         * the SDK setting match.
         */
        fun setBluetoothEnabledInApp(enabled: Boolean, preferences: Preferences, mobileAccess: MobileAccess) {
            preferences.setBluetoothEnabledInApp(enabled)
            mobileAccess.setIsBluetoothEnabledInApp(enabled)
        }
    }

    /**
     * The default instance means everything is hidden. The device-not-supported case relies on
     * this, setting only userMessage.
     */
    data class ViewState(
        val recyclerViewVisible: Boolean = false,
        val backgroundHintTipVisible: Boolean = false,
        val isBleOrNfcScanningAvailable: Boolean = false,
        val scanningDisabledFeedbackVisible: Boolean = false,
        val missingServicesPermissions: List<ServicesPermissionsState> = emptyList(),
        val userMessage: Int? = null,
        val isConnecting: Boolean = false,
        val accessResult: AccessResult? = null,
        val connectingReaderId: String? = null,
        val saltoViewState: SaltoViewState = SaltoViewState.HIDDEN_NO_KEYS,
        val activeSaltoKey: SaltoKeyIdentifier? = null,
        val saltoKeys: List<SaltoKeyIdentifier> = emptyList(),
        val activeKeyExpired: Boolean = false
    )
}
