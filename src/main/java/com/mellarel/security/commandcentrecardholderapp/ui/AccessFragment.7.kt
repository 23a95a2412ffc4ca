package com.mellarel.security.commandcentrecardholderapp.ui

import android.os.Build
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentrecardholderapp.FatalError
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.RecyclerViewTableAdapter
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator
import com.mellarel.security.commandcentrecardholderapp.Util
import com.mellarel.security.commandcentrecardholderapp.model.Preferences
import com.mellarel.security.mobileaccess.AccessDecision
import com.mellarel.security.mobileaccess.AccessMode
import com.mellarel.security.mobileaccess.AccessResult
import com.mellarel.security.mobileaccess.AutomaticAccessListener
import com.mellarel.security.mobileaccess.FidoAuthenticationException
import com.mellarel.security.mobileaccess.FidoResult
import com.mellarel.security.mobileaccess.MobileAccess
import com.mellarel.security.mobileaccess.MobileAccessState
import com.mellarel.security.mobileaccess.Reader
import com.mellarel.security.mobileaccess.ReaderAttributes
import com.mellarel.security.mobileaccess.ReaderConnectionError
import com.mellarel.security.mobileaccess.ReaderUpdateListener
import com.mellarel.security.mobileaccess.ReaderUpdateType
import com.mellarel.security.mobileaccess.SaltoAccessListener
import com.mellarel.security.mobileaccess.SaltoUpdateListener
import com.mellarel.security.mobileaccess.SdkFeatureStateListener
import com.mellarel.security.mobileaccess.SdkStateListener

/**
 * Shows nearby readers and permission or service problems, requests access when a reader row is
 * tapped, and turns SDK state and access results into banners, toasts and alerts.
 */
class AccessFragment : TabBarFragment(), RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface,
    SdkStateListener, ReaderUpdateListener, AutomaticAccessListener,
    SaltoUpdateListener, SaltoAccessListener, SdkFeatureStateListener {

    lateinit var mActivity: MainActivity
    private lateinit var mBannerController: PrioritisedBannerController
    private var mInvalidatedCredentialBannerHandler: PrioritisedBannerController.MessageHandle? = null
    private lateinit var mTableAdapter: RecyclerViewTableAdapter
    private val mMobileAccessSdk: MobileAccess = ServiceLocator.sharedLocator.mobileAccess
    private val mPreferences: Preferences = mServiceLocator.preferences
    private val mDisplayedReaders: ArrayList<ReaderAttributes> = ArrayList()

    // Only change this from the MainThread
    private var mLogicalState: LogicalState = LogicalState()

    private var mViewState: ViewState = ViewState()

    // Shown when location access has been permanently denied: explains what is lost before offering to grant it again
    private fun showLocationAlwaysDeniedExplanation(
        preciseLocationRequired: Boolean,
        grantText: String,
        grantAction: () -> Unit,
        denyAction: () -> Unit
    ) {
        // NFC capability and the precise-location flag together choose one of four texts and
        // button labels.
        val haveNfc = mLogicalState.nfcStatus.isCapable
        val title = if (preciseLocationRequired) {
            getString(R.string.precise_location_always_denied_title)
        } else {
            getString(R.string.location_always_denied_title)
        }
        val text = if (haveNfc) {
            if (preciseLocationRequired) {
                getString(R.string.precise_location_always_denied_explanation_have_nfc_text)
            } else {
                getString(R.string.location_always_denied_explanation_have_nfc_text)
            }
        } else {
            if (preciseLocationRequired) {
                getString(R.string.precise_location_always_denied_explanation_no_nfc_text)
            } else {
                getString(R.string.location_always_denied_explanation_no_nfc_text)
            }
        }
        val denyButtonText = if (haveNfc) {
            if (preciseLocationRequired) {
                getString(R.string.precise_location_always_denied_disable_button_have_nfc_text)
            } else {
                getString(R.string.location_always_denied_disable_button_have_nfc_text)
            }
        } else {
            if (preciseLocationRequired) {
                getString(R.string.precise_location_always_denied_disable_button_no_nfc_text)
            } else {
                getString(R.string.location_always_denied_disable_button_no_nfc_text)
            }
        }
        showExplanationPopup(title, text, grantText, grantAction, denyButtonText, denyAction)
    }

    // NOTE: - Override Methods
    // Section 0 lists missing permissions, section 1 lists readers
    override fun numberOfRowsInSection(recyclerView: RecyclerView, section: Int): Int =
            when(section) {
                1 -> mDisplayedReaders.size
                0 -> mViewState.missingServicesPermissions.size
                else -> 0
            }

    override fun didSelectRowAtIndexPath(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath) {
        when (indexPath.section) {
            1 -> {
                // Ignore taps while a connection is already in progress
                if (!mLogicalState.isConnecting) {
                    // The row index is used directly as a position in mDisplayedReaders, so the
                    // section 1 row count must stay equal to its size.
                    mMobileAccessSdk.requestAccess(mDisplayedReaders[indexPath.row], this)
                }
            }
        }
    }

    // MARK: - AccessListener
    override fun onAccessStarted(reader: Reader) {
        cancelAllAnimations()

        // Immediate visual feedback
        val newState = mLogicalState.copy(isConnecting = true, dtRequiredResult = null, connectingReaderId = reader.id)

        setLogicalState(newState)
        mTableAdapter.notifyDataSetChanged()
    }

    override fun onAccessCompleted(reader: Reader, accessResult: AccessResult?, error: ReaderConnectionError?) {
        // If the fragment has no context, the result is dropped completely: no message, and
        // isConnecting is not cleared.
        val thisContext = context ?: return
        // Both setLogicalState and mLogicalState must only be touched from the main thread.
        Util.verifyMainThread()
        if (error != null) {
            notifyRowChanged(mDisplayedReaders, reader.id)
            if (error is ReaderConnectionError.Unexpected) {
                val cause = error.cause
                if (cause is FidoAuthenticationException) {
                    if (cause.result == FidoResult.FAILURE) {
                        // Only FidoResult.FAILURE raises the stored tally; other errors leave it
                        // unchanged. For example, with a stored counter of 2 the tally becomes 3,
                        // so the alert is shown and the counter goes back to 0. With a stored
                        // counter of 0 it becomes 1 and only a toast is shown.
                        val tally = mPreferences.dorroTroFailureCounter + 1
                        if (tally >= 3) {
                            // Reset the tally to avoid showing this message more than once
                            mPreferences.dorroTroFailureCounter = 0
                            mUiHelper.showSimpleAlert(
                                            thisContext.getString(R.string.corrupted_credential_title),
                                            thisContext.getString(R.string.corrupted_credential_message)
                                          )
                        } else {
                            mPreferences.dorroTroFailureCounter = tally
                            mUiHelper.showShortToast(thisContext.getString(R.string.access_connection_failed))
                        }
                    } else {
                        mUiHelper.showShortToast(thisContext.getString(R.string.access_connection_failed))
                    }
                } else {
                    mUiHelper.showShortToast(thisContext.getString(R.string.access_connection_failed))
                }
            } else if (error is ReaderConnectionError.InvalidatedCredential) {
                handleInvalidatedCredential()
            } else if (error is ReaderConnectionError.SecondFactorRequired) {
                mUiHelper.showSimpleAlert(
                                thisContext.getString(R.string.second_factor_required_title),
                                thisContext.getString(R.string.second_factor_required_message)
                              )
            } else if (error is ReaderConnectionError.ReaderUnavailable || error is ReaderConnectionError.ActivityNotPresent || error is ReaderConnectionError.TransactionInProgress) {
                mUiHelper.showShortToast(thisContext.getString(R.string.access_connection_failed))
            } else if (error is ReaderConnectionError.BluetoothDisabled) {
                mUiHelper.showShortToast(thisContext.getString(R.string.access_connection_failed))
            } else if (error is ReaderConnectionError.RemoteClose) {
                mUiHelper.showShortToast(thisContext.getString(R.string.reader_connection_timed_out))
            } else if (error is ReaderConnectionError.SecondFactorLockedOut) {
                // Lockout uses a long toast built from mActivity, unlike the other errors, which
                // use mUiHelper.
                Toast.makeText(mActivity, getString(R.string.too_many_attempts), Toast.LENGTH_LONG).show()
            } else if (error is ReaderConnectionError.UserCancelled) {
                // Nothing to report when the user cancelled
            }

            // Clearing isConnecting here is what lets didSelectRowAtIndexPath accept the next tap.
            // Every error type reaches this line, including UserCancelled.
            val failedState = mLogicalState.copy(displayedReadersVersion = mLogicalState.displayedReadersVersion + 1, isConnecting = false)

            setLogicalState(failedState)
        } else if (accessResult != null) {
            // A successful request resets the failure tally
            mPreferences.dorroTroFailureCounter = 0

            // With no readers displayed, a successful result changes no state and shows no toast.
            if (mDisplayedReaders.isNotEmpty()) {
                val text = when (accessResult.accessDecision) {
                    AccessDecision.WITH_DUAL_AUTH -> thisContext.getString(R.string.access_granted_with_dual_auth)
                    AccessDecision.WITH_ESCORT -> thisContext.getString(R.string.access_granted_with_escort)
                    // A granted decision reads "granted" in ACCESS mode and "pending" in CHALLENGE
                    // mode. Any other mode is reported as a check-in. Dual-auth and escort
                    // messages are shown whatever the mode.
                    AccessDecision.GRANTED_WITH_COMPETENCIES, AccessDecision.GRANTED, AccessDecision.GRANTED_WITH_PASSBACK -> when(accessResult.accessMode) {
                            AccessMode.ACCESS -> thisContext.getString(R.string.access_granted)
                            AccessMode.CHALLENGE -> thisContext.getString(R.string.access_pending)
                            else -> thisContext.getString(R.string.check_in_successful)
                        }
                    else -> when(accessResult.accessMode) {
                            AccessMode.ACCESS -> thisContext.getString(R.string.access_denied)
                            else -> thisContext.getString(R.string.check_in_failed)
                        }
                }

                val successState = mLogicalState.copy(
                        dtRequiredResult = accessResult,
                        isConnecting = false,
                        displayedReadersVersion = mLogicalState.displayedReadersVersion + 1
                )

                setLogicalState(successState)
                mUiHelper.showShortToast(text)
                notifyRowChanged(mDisplayedReaders, reader.id)
            }
        } else {
            // onAccessCompleted expects exactly one of accessResult or error to be non-null. If
            // both are null, that contract is broken and the app stops here rather than leaving
            // the row stuck in the connecting state.
            throw FatalError("onAccessCompleted violated contract, error was null but so was accessResult")
        }
    }

    private fun handleInvalidatedCredential() {
        mUiHelper.showShortToast(getString(R.string.corrupted_credential_message))
        // Only one invalidated-credential banner is shown at a time, but the toast appears on
        // every failure. The handle is cleared only through the banner's action button, so a new
        // banner can appear only after that dismissal.
        if(mInvalidatedCredentialBannerHandler != null) return

        val msgContent = PrioritisedBannerMessage(priority = MessagePriority.HIGH, message = getString(R.string.corrupted_credential_message), actionButtonMessage = getString(R.string.dismiss))
        msgContent.onActionClickListener = { handle ->
            handle.dismiss()
            mInvalidatedCredentialBannerHandler = null
        }

        mInvalidatedCredentialBannerHandler = mBannerController.pushContent(msgContent)
    }

    // Recalculate hardware and permission status from the states the SDK reports
    override fun onStateChanged(isScanning: Boolean, sdkStates: Collection<MobileAccessState>) {
        val bleStatus = mLogicalState.bleStatus.copy(
                isCapable = !sdkStates.contains(MobileAccessState.ERROR_NO_BLE_FEATURE),
                isEnabled = !sdkStates.contains(MobileAccessState.BLE_ERROR_DISABLED)
        )

        // On API 30 and below the first flag is always true. From API 31 it follows
        // backgroundLocationStatus.isEnabled from the current state; bgLocationStatus below only
        // sets isCapable and isAuthorized. Both the ERROR and WARNING states count as not enabled
        // or not authorised.
        val locationStatus = FeatureStatus(
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.R || mLogicalState.backgroundLocationStatus.isEnabled,
                !sdkStates.contains(MobileAccessState.BLE_ERROR_LOCATION_SERVICE_DISABLED)
                        && !sdkStates.contains(MobileAccessState.BLE_WARNING_LOCATION_SERVICE_DISABLED),
                !sdkStates.contains(MobileAccessState.BLE_ERROR_NO_LOCATION_PERMISSION)
                        && !sdkStates.contains(MobileAccessState.BLE_WARNING_NO_LOCATION_PERMISSION)
        )

        val nfcStatus = mLogicalState.nfcStatus.copy(
                isCapable = !sdkStates.contains(MobileAccessState.NO_NFC_FEATURE),
                isEnabled = !sdkStates.contains(MobileAccessState.NFC_ERROR_DISABLED)
        )

        // The device counts as unsupported when it lacks BLE or runs an unsupported OS version.
        // Missing NFC alone does not make it unsupported.
        val isDeviceUnsupported = sdkStates.contains(MobileAccessState.ERROR_NO_BLE_FEATURE)
                || sdkStates.contains(MobileAccessState.ERROR_UNSUPPORTED_OS_VERSION)

        // Background location is only treated as capable from API 29. The Bluetooth scan and
        // connect permissions are only treated as capable from API 31.
        val bgLocationStatus = mLogicalState.backgroundLocationStatus.copy(
                isCapable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q,
                isAuthorized = !sdkStates.contains(MobileAccessState.BLE_ERROR_NO_BACKGROUND_LOCATION_PERMISSION)
        )

        val btScanStatus = mLogicalState.bluetoothScanStatus.copy(
                isCapable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S,
                isAuthorized = !sdkStates.contains(MobileAccessState.BLE_ERROR_NO_BLUETOOTH_SCAN_PERMISSION)
        )

        val btConnStatus = mLogicalState.bluetoothConnectStatus.copy(
                isCapable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S,
                isAuthorized = !sdkStates.contains(MobileAccessState.BLE_ERROR_NO_BLUETOOTH_CONNECT_PERMISSION)
        )

        // A connection in progress only continues while BLE scanning is still possible
        val isConnecting = isBleScanningAvailable(sdkStates) && mLogicalState.isConnecting

        val progressState = mLogicalState.copy(isDeviceUnsupported = isDeviceUnsupported,
                isBluetoothScanning = isBleScanningAvailable(sdkStates),
                nfcStatus = nfcStatus, bleStatus = bleStatus, locationStatus = locationStatus,
                backgroundLocationStatus = bgLocationStatus,
                bluetoothScanStatus = btScanStatus, bluetoothConnectStatus = btConnStatus,
                isConnecting = isConnecting)

        setLogicalState(progressState)
    }

    // MARK: - ReaderUpdateListener
    // Update readers individually
    override fun onReaderUpdated(reader: ReaderAttributes, updateType: ReaderUpdateType) {
        when(updateType) {
            ReaderUpdateType.ATTRIBUTES_CHANGED -> addOrUpdateBluetoothDevice(mLogicalState, reader)
            // READER_UNAVAILABLE updates must carry a Reader; any other ReaderAttributes makes
            // this cast throw ClassCastException.
            ReaderUpdateType.READER_UNAVAILABLE -> removeBluetoothDevice(mLogicalState, reader as Reader)
            else -> {}
        }
    }

    /**
     * Rows in section 1 share their index with positions in inArray. Every matching position is
     * invalidated, and an id that is not in the list changes nothing.
     */
    private fun notifyRowChanged(inArray: List<ReaderAttributes>, destId: String) {
        // Invalidate every row in the readers section that shows this reader
        run {
            var i = 0
            val size = inArray.size
            while (i < size) {
                if (destId == inArray[i].id) {
                    mTableAdapter.invalidateItemAtIndexPath(RecyclerViewTableAdapter.IndexPath(i, 1))
                }
                ++i
            }
        }
    }
}
