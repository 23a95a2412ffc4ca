package com.mellarel.security.commandcentrecardholderapp.ui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.RecyclerViewTableAdapter
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator
import com.mellarel.security.commandcentrecardholderapp.Util
import com.mellarel.security.commandcentrecardholderapp.model.Preferences
import com.mellarel.security.mobileaccess.AutomaticAccessListener
import com.mellarel.security.mobileaccess.BluetoothScanMode
import com.mellarel.security.mobileaccess.MobileAccess
import com.mellarel.security.mobileaccess.ReaderAttributes
import com.mellarel.security.mobileaccess.ReaderUpdateListener
import com.mellarel.security.mobileaccess.SaltoAccessListener
import com.mellarel.security.mobileaccess.SaltoUpdateListener
import com.mellarel.security.mobileaccess.SdkFeatureStateListener
import com.mellarel.security.mobileaccess.SdkStateListener
import java.util.ArrayList
import org.slf4j.LoggerFactory
import rx.subjects.BehaviorSubject

/**
 * Access tab listing missing services and permissions, then nearby readers, and reacting to SDK
 * state, reader, Salto and automatic access callbacks.
 */
class AccessFragment : TabBarFragment(),
    RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface,
    SdkStateListener,
    ReaderUpdateListener,
    AutomaticAccessListener,
    SaltoUpdateListener,
    SaltoAccessListener,
    SdkFeatureStateListener {

    private val LOG = LoggerFactory.getLogger(AccessFragment::class.java)

    private lateinit var mActivity: MainActivity

    private val mMobileAccessSdk: MobileAccess = ServiceLocator.getSharedLocator().mobileAccess
    /**
     * Starts as false, so reader action buttons are enabled at first; each newly bound cell gets
     * the latest value as soon as it subscribes.
     */
    private val mConnectingStateChanges = BehaviorSubject.create(false)
    private val mPreferences: Preferences = mServiceLocator.preferences

    private val mDisplayedReaders: ArrayList<ReaderAttributes> = ArrayList()
    private lateinit var mLogicalState: LogicalState
    private lateinit var mViewState: ViewState

    /**
     * Section 0 holds one row per missing service or permission, section 1 holds one row per
     * displayed reader, and any other section binds nothing.
     */
    override fun bindViewHolderForRowAtIndexPath(
        recyclerView: RecyclerView,
        holder: RecyclerView.ViewHolder,
        indexPath: RecyclerViewTableAdapter.IndexPath
    ) {
        val section = indexPath.section
        val row = indexPath.row
        // Kept in a local so the whole bind reads one state, even when setLogicalState below
        // replaces mViewState partway through.
        val viewState = mViewState
        when (section) {
            0 -> {
                // Section 0 must be built with PermissionsRowViewHolder, or this cast throws
                // ClassCastException.
                val cell = holder as PermissionsRowViewHolder
                val defaultExplainButtonText = getString(R.string.ble_off_deny_button_text)
                // Shared decline action: turns Bluetooth off for this app only, then reloads
                // preferences so the permission rows are rebuilt without this one.
                val defaultExplainButtonAction = {
                    setBluetoothEnabledInApp(false, mPreferences, mMobileAccessSdk)
                    loadPreferencesForLogicalState()
                }
                // Row must be less than the size of missingServicesPermissions, because the row
                // count for this section has to come from that list.
                when (viewState.missingServicesPermissions[row]) {
                    ServicesPermissionsState.NO_BLUETOOTH_SERVICE -> {
                        val enableButtonTitle = getString(R.string.ble_off_enable_button_text)
                        val enableButtonAction = {
                            startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                        }
                        cell.setImage(R.mipmap.ic_bluetooth)
                        cell.setText(getString(R.string.ble_off_title))
                        cell.setEnableButtonText(enableButtonTitle)
                        cell.setEnableButtonListener { enableButtonAction() }
                        cell.setExplainButtonListener { showSimpleAlert(getString(R.string.ble_off_explain_modal_title), getString(R.string.ble_off_explain_modal_message), enableButtonTitle, enableButtonAction, defaultExplainButtonText, defaultExplainButtonAction) }
                    }
                    ServicesPermissionsState.NO_NFC_SERVICE -> {
                        cell.setImage(R.mipmap.ic_nfc_black)
                        val enableButtonTitle = getString(R.string.nfc_off_enable_button_text)
                        cell.setText(getString(R.string.nfc_off_title))
                        cell.setEnableButtonText(enableButtonTitle)
                        val enableButtonAction = {
                            val nfcSettingsIntent = Intent()
                            nfcSettingsIntent.action = Settings.ACTION_NFC_SETTINGS

                            // Also set the ACC Nfc auto-connect preference as on for when NFC is enabled.
                            mPreferences.setNfcAutoconnectEnabled(true)

                            if (nfcSettingsIntent.resolveActivity(mActivity.packageManager) != null) {
                                startActivity(nfcSettingsIntent)
                            } else {
                                LOG.info("No application available to handle requested action of ACTION_NFC_SETTINGS.")

                                val title = getString(R.string.nfc_open_settings_title)
                                val message = getString(R.string.nfc_open_settings_message)
                                mUiHelper.showSimpleAlert(title, message)
                            }
                        }
                        // Declining NFC also stops the SDK from preferring NFC, so the preference
                        // and the SDK stay in agreement before the state is reloaded.
                        val explainButtonAction = {
                            // Also set the ACC Nfc auto-connect preference as off for when NFC is enabled.
                            mPreferences.setNfcAutoconnectEnabled(false)
                            mMobileAccessSdk.setIsNfcPreferred(false)
                            loadPreferencesForLogicalState()
                        }
                        cell.setEnableButtonListener { enableButtonAction() }
                        cell.setExplainButtonListener { showSimpleAlert(getString(R.string.nfc_off_explain_modal_title), getString(R.string.nfc_off_explain_modal_message), enableButtonTitle, enableButtonAction, getString(R.string.nfc_off_deny_button_text), explainButtonAction) }
                    }
                    ServicesPermissionsState.BLUETOOTH_DISABLED_IN_APP -> {
                        cell.setImage(R.mipmap.ic_bluetooth)
                        cell.setText(getString(R.string.ble_off_title))
                        val enableButtonTitle = getString(R.string.ble_off_enable_button_text)
                        val enableButtonAction = {
                            setBluetoothEnabledInApp(true, mPreferences, mMobileAccessSdk)
                            loadPreferencesForLogicalState()
                        }
                        cell.setEnableButtonText(enableButtonTitle)
                        cell.setEnableButtonListener { enableButtonAction() }
                        // The second alert button depends on NFC: not capable gives no second
                        // choice, capable but off opens NFC settings, and on switches the app to
                        // prefer NFC.
                        if (!mLogicalState.nfcStatus.isCapable) {
                            cell.setExplainButtonListener { showSimpleAlert(getString(R.string.ble_off_explain_modal_title), getString(R.string.ble_off_explain_modal_message), enableButtonTitle, enableButtonAction) }
                        } else if (!mLogicalState.nfcStatus.isEnabled) {
                            val enableButton2Title = getString(R.string.nfc_off_enable_button_text)
                            val enableButton2Action = {
                                val nfcSettingsIntent = Intent()
                                nfcSettingsIntent.action = Settings.ACTION_NFC_SETTINGS

                                // Also set the ACC Nfc auto-connect preference as on for when NFC is enabled.
                                mPreferences.setNfcAutoconnectEnabled(true)

                                if (nfcSettingsIntent.resolveActivity(mActivity.packageManager) != null) {
                                    startActivity(nfcSettingsIntent)
                                } else {
                                    LOG.info("No application available to handle requested action of ACTION_NFC_SETTINGS.")

                                    val title = getString(R.string.nfc_open_settings_title)
                                    val message = getString(R.string.nfc_open_settings_message)
                                    mUiHelper.showSimpleAlert(title, message)
                                }
                            }
                            cell.setExplainButtonListener {
                                showSimpleAlert(getString(R.string.ble_off_explain_modal_title),
                                        getString(R.string.ble_off_explain_modal_message),
                                        enableButtonTitle,
                                        enableButtonAction,
                                        enableButton2Title,
                                        enableButton2Action)
                            }
                        } else {
                            val enableButton2Title = getString(R.string.nfc_off_enable_button_text)
                            // NFC is already on in the system here, so only the app preference and
                            // the SDK need changing, with no trip to settings.
                            val enableButton2Action = {
                                mPreferences.setNfcAutoconnectEnabled(true)
                                mMobileAccessSdk.setIsNfcPreferred(true)
                                loadPreferencesForLogicalState()
                            }
                            cell.setExplainButtonListener {
                                showSimpleAlert(getString(R.string.ble_off_explain_modal_title),
                                        getString(R.string.ble_off_explain_modal_message),
                                        enableButtonTitle,
                                        enableButtonAction,
                                        enableButton2Title,
                                        enableButton2Action)
                            }
                        }
                    }
                    ServicesPermissionsState.NO_BLUETOOTH_BUT_NFC_ENABLED -> {
                        cell.setImage(R.mipmap.ic_nfc_black)
                        // Holding Salto keys selects a different notice text; the row is the same
                        // otherwise.
                        if (!mLogicalState.saltoKeys.isEmpty()) {
                            cell.setText(getString(R.string.notice_bluetooth_disabled_nfc_enabled_with_salto))
                        } else {
                            cell.setText(getString(R.string.notice_bluetooth_disabled_nfc_enabled))
                        }

                        // This row is only a notice, so it has neither button.
                        cell.hideEnableButton()
                        cell.hideExplainButton()
                    }
                    ServicesPermissionsState.NO_LOCATION_SERVICE -> {
                        cell.setImage(R.mipmap.ic_location)
                        val enableButtonTitle = getString(R.string.location_off_enable_button_text)
                        cell.setText(getString(R.string.location_off_title))
                        cell.setEnableButtonText(enableButtonTitle)
                        // Location services are a system setting, so the button can only open that
                        // screen.
                        val enableButtonAction = { startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
                        cell.setEnableButtonListener { enableButtonAction() }
                        cell.setExplainButtonListener { showSimpleAlert(getString(R.string.location_off_explain_modal_title), getString(R.string.location_off_explain_modal_message), enableButtonTitle, enableButtonAction, defaultExplainButtonText, defaultExplainButtonAction) }
                    }
                    ServicesPermissionsState.NO_BLUETOOTH_SCAN_PERMISSION, ServicesPermissionsState.NO_BLUETOOTH_CONNECT_PERMISSION -> {
                        // True when the permission was refused and the system prompt will no longer be shown.
                        val showScanRationale = !ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.BLUETOOTH_SCAN) && mPreferences.isBluetoothScanPermissionRefused
                        // Same form as the scan check, since !(a || !b) equals !a && b: true when
                        // the system will not prompt again and a refusal is stored.
                        val showConnectRationale = !(ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.BLUETOOTH_CONNECT) || !mPreferences.isBluetoothConnectPermissionRefused)

                        cell.setImage(R.mipmap.ic_permissions)
                        cell.setText(getString(R.string.bluetooth_connect_denied_title))

                        val enableButtonTitle: String
                        val enableButtonAction: () -> Unit
                        // After a permanent refusal, a permission request would return at once
                        // without a prompt, so the user is sent to the app settings page.
                        if (showScanRationale) {
                            enableButtonTitle = getString(R.string.bluetooth_connect_denied_enable_button_system_settings_text)
                            enableButtonAction = {
                                // The permission can only be granted from the application settings.
                                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                val uri = Uri.fromParts("package", mActivity.packageName, null)
                                intent.data = uri
                                startActivity(intent)
                            }
                        } else {
                            // Reached only when the system can still show the scan permission
                            // prompt.
                            enableButtonTitle = getString(R.string.bluetooth_connect_denied_enable_button_text)
                            enableButtonAction = {
                                val permission = if (!showScanRationale) {
                                    Manifest.permission.BLUETOOTH_SCAN
                                } else {
                                    Util.assert_(!showConnectRationale)
                                    Manifest.permission.BLUETOOTH_CONNECT
                                }
                                requestPermissions(Array(1) { permission }, REQUEST_BLUETOOTH_PERMISSION_CONNECT)
                            }
                        }
                        cell.setEnableButtonText(enableButtonTitle)
                        cell.setEnableButtonListener { enableButtonAction() }
                        cell.setExplainButtonListener { showSimpleAlert(getString(R.string.bluetooth_connect_denied_explain_modal_title), getString(R.string.bluetooth_connect_denied_explain_modal_message), enableButtonTitle, enableButtonAction, defaultExplainButtonText, defaultExplainButtonAction) }
                    }
                    ServicesPermissionsState.NO_LOCATION_PERMISSION -> {
                        val showRationale: Boolean
                        // showRationale is true when a prompt can still appear, because either the
                        // system offers a rationale or no refusal is stored. When it is false, the
                        // button opens app settings.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // Are we prompting about precise location?
                            showRationale = if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                                // The user has denied the fine location permission at least once.
                                val hasDeniedCoarse = (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                                        Manifest.permission.ACCESS_COARSE_LOCATION)
                                        || !mPreferences.isLocationPermissionRefused)
                                hasDeniedCoarse
                            } else {
                                !mPreferences.isLocationPermissionRefused
                            }
                        } else if (Build.VERSION.SDK_INT >= 29) {
                            // Fine location is requested from API 29 on (see the request below),
                            // so its rationale state decides the choice here.
                            showRationale = (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                                    || !mPreferences.isLocationPermissionRefused)
                        } else {
                            showRationale = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) || !mPreferences.isLocationPermissionRefused
                        }

                        cell.setImage(R.mipmap.ic_permissions)
                        // From Android 12 (S) on, the rows ask for precise location instead of
                        // location.
                        val precise = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        if (precise) {
                            cell.setText(getString(R.string.precise_location_denied_title))
                        } else {
                            cell.setText(getString(R.string.location_denied_title))
                        }
                        val enableButtonTitle = if (precise) {
                            if (showRationale) {
                                getString(R.string.precise_location_denied_enable_button_text)
                            } else {
                                getString(R.string.precise_location_denied_enable_button_system_settings_text)
                            }
                        } else {
                            if (showRationale) {
                                getString(R.string.location_denied_enable_button_text)
                            } else {
                                getString(R.string.location_denied_enable_button_system_settings_text)
                            }
                        }
                        cell.setEnableButtonText(enableButtonTitle)
                        val enableButtonAction = {
                            val permission = if (Build.VERSION.SDK_INT >= 29) {
                                Manifest.permission.ACCESS_FINE_LOCATION
                            } else {
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            }
                            if (showRationale) {
                                // The user has only denied the location permission once, or never.
                                requestPermissions(Array(1) { permission }, REQUEST_ACCESS_FINE_LOCATION)
                            } else {
                                // The user has refused the permission and we can't request again.
                                // Show the OS application settings which will also show the option to
                                // set the needed permission.
                                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                val uri = Uri.fromParts("package", mActivity.packageName, null)
                                intent.data = uri
                                startActivity(intent)
                            }
                        }
                        val title = if (precise) {
                            getString(R.string.precise_location_denied_title)
                        } else {
                            getString(R.string.location_denied_title)
                        }
                        val explain = if (precise) {
                            getString(R.string.precise_location_denied_explanation_text)
                        } else {
                            getString(R.string.location_denied_explanation_text)
                        }
                        cell.setEnableButtonListener { enableButtonAction() }
                        cell.setExplainButtonListener { showSimpleAlert(title, explain, enableButtonTitle, enableButtonAction, defaultExplainButtonText, defaultExplainButtonAction) }
                    }
                    ServicesPermissionsState.NO_BACKGROUND_LOCATION_PERMISSION -> {
                        // ACCESS_BACKGROUND_LOCATION exists only from API 29 (Q), so this row must
                        // never appear on older devices.
                        Util.assert_(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                        // The stored location refusal flag also decides whether the background
                        // permission can still be requested.
                        val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) || !mPreferences.isLocationPermissionRefused
                        val precise = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

                        cell.setImage(R.mipmap.ic_permissions)
                        if (precise) {
                            cell.setText(getString(R.string.precise_location_always_denied_title))
                        } else {
                            cell.setText(getString(R.string.location_always_denied_title))
                        }
                        val enableButtonTitle = when {
                            showRationale -> when {
                                precise -> getString(R.string.precise_location_always_denied_enable_button_text)
                                else -> getString(R.string.location_always_denied_enable_button_text)
                            }
                            else -> if (precise) {
                                getString(R.string.precise_location_always_denied_enable_button_system_settings_text)
                            } else {
                                getString(R.string.location_always_denied_enable_button_system_settings_text)
                            }
                        }
                        cell.setEnableButtonText(enableButtonTitle)
                        val enableButtonAction = when {
                            showRationale -> {
                                // The user has only denied the location permission once, or never.
                                val permissionToRequest = Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                val action = {
                                    Util.assert_(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                                    requestPermissions(Array(1) { permissionToRequest }, REQUEST_ACCESS_BACKGROUND_LOCATION)
                                }
                                action
                            }
                            else -> {
                                // The user has refused the background location permission and we can't request it again.
                                // Send the user to application settings where the permission can be granted.
                                val action = {
                                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    val uri = Uri.fromParts("package", mActivity.packageName, null)
                                    intent.data = uri
                                    startActivity(intent)
                                }
                                action
                            }
                        }
                        // Declining background location switches scanning to foreground only, in
                        // both the stored preference and the SDK, so the reload drops the
                        // background requirement.
                        val explainButtonAction = ({
                            mPreferences.bluetoothScanMode = BluetoothScanMode.FOREGROUND_ONLY
                            mMobileAccessSdk.setBluetoothBackgroundScanMode(BluetoothScanMode.FOREGROUND_ONLY)
                            loadPreferencesForLogicalState()
                        })
                        cell.setEnableButtonListener { enableButtonAction() }
                        cell.setExplainButtonListener {
                            val title = if (precise) {
                                getString(R.string.precise_location_always_denied_title)
                            } else {
                                getString(R.string.location_always_denied_title)
                            }
                            val explain = if (precise) {
                                getString(R.string.precise_location_always_denied_explanation_text)
                            } else {
                                getString(R.string.location_always_denied_explanation_text)
                            }
                            showSimpleAlert(title, explain, enableButtonTitle, enableButtonAction, getString(R.string.location_always_denied_deny_button_text), explainButtonAction)
                        }
                    }
                    else -> {
                    }
                }

                // The section header goes on the first row, or on the second one when the NFC-only notice leads the list.
                if (!viewState.missingServicesPermissions.contains(ServicesPermissionsState.NO_BLUETOOTH_BUT_NFC_ENABLED) && row == 0 ||
                    viewState.missingServicesPermissions.contains(ServicesPermissionsState.NO_BLUETOOTH_BUT_NFC_ENABLED) && row == 1) {
                    cell.setHeaderText(R.string.feedback_permissions_services_to_be_enabled)
                    cell.showHeader()
                } else {
                    cell.hideHeader()
                }
            }
            // Reader rows are bound only when BLE or NFC scanning is available, and the holder is
            // cast to ReaderRowViewHolder only on that path.
            1 -> if (viewState.isBleOrNfcScanningAvailable) {
                // BLE or NFC scanning are possible.
                val cell = holder as ReaderRowViewHolder
                // The row indexes mDisplayedReaders directly, so that list must have as many
                // entries as this section has rows.
                val reader = mDisplayedReaders.get(row)
                cell.setReaderName(reader.name)

                // Set drawable for reader.
                val distance = reader.readerDistance
                cell.setReaderDistance(distance)

                // Actions are disabled while a connection is in progress, for every bound reader
                // row.
                cell.setActionsButtonEnabledObservable(mConnectingStateChanges.map { connected -> !connected })
                cell.setAction {
                    // Progress is shown at once on the tapped cell, before setConnecting updates
                    // the state that drives the rebind.
                    cell.setBluetoothProgress(indeterminate = true, animated = true)
                    setConnecting(reader.id)
                }
                cell.setExtendedActionsAvailability(reader.isBleActionsEnabled)

                // Only the row whose reader ID matches the connecting one shows the attempt and
                // its outcome. Other rows cancel their animation, because recycled holders may
                // still be running one.
                if (viewState.connectingReaderId == reader.id) {
                    // This is where we set the state of the connection attempt and its outcome for a
                    // particular reader.
                    val connecting = viewState.isConnecting
                    val accessResult = viewState.accessResult
                    if (connecting) {
                        cell.enterConnectingScreenState()
                    } else if (accessResult != null) {
                        cell.enterAccessDecisionScreenState(accessResult)
                    } else {
                        cell.enterDisconnectedScreenState()
                    }

                    // Once the outcome is drawn, the ID is cleared, so the next bind of this row
                    // goes to the cancelAnimation branch.
                    if (!connecting) {
                        // The attempt is over, so clear the connecting reader ID.
                        setLogicalState(mLogicalState.copy(connectingReaderId = null))
                    }
                } else {
                    cell.cancelAnimation()
                }
            }
            else -> {
            }
        }
    }

}
