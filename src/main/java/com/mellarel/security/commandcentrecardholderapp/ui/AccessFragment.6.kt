package com.mellarel.security.commandcentrecardholderapp.ui

import android.view.View
import android.widget.Toast
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.RecyclerViewTableAdapter
import com.mellarel.security.mobileaccess.AutomaticAccessListener
import com.mellarel.security.mobileaccess.Reader
import com.mellarel.security.mobileaccess.ReaderAttributes
import com.mellarel.security.mobileaccess.ReaderConnectionError
import com.mellarel.security.mobileaccess.ReaderUpdateListener
import com.mellarel.security.mobileaccess.SaltoAccessListener
import com.mellarel.security.mobileaccess.SaltoUpdateListener
import com.mellarel.security.mobileaccess.SdkFeatureStateListener
import com.mellarel.security.mobileaccess.SdkStateListener

class AccessFragment : TabBarFragment(), RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface, SdkStateListener,
    ReaderUpdateListener, AutomaticAccessListener, SaltoUpdateListener, SaltoAccessListener, SdkFeatureStateListener {

    // Models
    private var mLogicalState: LogicalState = LogicalState()

    private val invertBoolean: (Boolean) -> Boolean = { !it }

    private val readerActionClick: (ReaderAttributes, ReaderRowViewHolder) -> Unit = { reader, rowHolder ->

        val doorActionsFragment = DoorActionsFragment(reader as Reader)

        var isConnecting = false
        doorActionsFragment.itemSelected.subscribe {
            isConnecting = true
            // The warning is pushed only while no handle is held, so repeated unlock selections
            // never stack duplicate banners.
            if(it.name == getString(R.string.access_door_action) && mActionUnlockWarningBannerHandler == null) {
                // Show the warning
                val warningBannerMessage = PrioritisedBannerMessage(
                    messagePriority = MessagePriority.LOW,
                    messageText = String.format(
                        getString(R.string.actions_unlock_warning),
                        reader.name
                    ),
                    linkText = getString(R.string.dismiss)
                )
                // Clearing the handle on dismiss lets the next unlock selection push the warning
                // again.
                warningBannerMessage.onActionClickListener = {
                    mBannerController.dismissBannerMessage(mActionUnlockWarningBannerHandler)
                    mActionUnlockWarningBannerHandler = null
                }

                // Keeping the handle lets the guard above skip this banner while it is showing and
                // lets the dismiss action remove it.
                mActionUnlockWarningBannerHandler = mBannerController.pushContent(warningBannerMessage)
            }
            // The row leaves its connecting look as soon as any action is picked, before the
            // action's result arrives.
            rowHolder.enterDisconnectedScreenState()
        }

        doorActionsFragment.setAccessListener(this)
        doorActionsFragment.setReaderActionListener { _, action, maybeConnectionError ->
            isConnecting = false
            rowHolder.enterDisconnectedScreenState()

            // A failed action stays on screen longer (LENGTH_LONG) than a successful one
            // (LENGTH_SHORT).
            if (maybeConnectionError != null) {
                val message = String.format(getString(R.string.override_unsuccessful), action.name)
                Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show()
            } else {
                val message = String.format(getString(R.string.override_successful), action.name)
                Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show()
            }
        }

        doorActionsFragment.setReaderActionEnumerationListener { _, actions, error ->

            isConnecting = false

            // These failures all get the same generic connection message. A null error, or any
            // type not listed in this chain, shows nothing.
            if (error is ReaderConnectionError.TransactionInProgress ||
                error is ReaderConnectionError.BluetoothDisabled ||
                error is ReaderConnectionError.ReaderUnavailable ||
                error is ReaderConnectionError.RemoteClose ||
                error is ReaderConnectionError.SecondFactorRequired ||
                error is ReaderConnectionError.Unexpected) {
                Toast.makeText(mActivity, getString(R.string.access_connection_failed), Toast.LENGTH_LONG)
                    .show()
            } else if (error is ReaderConnectionError.InvalidatedCredential) {
                // An invalidated credential gets its own handling rather than a toast.
                handleInvalidatedCredential()
            } else if (error is ReaderConnectionError.SecondFactorLockedOut) {
                Toast.makeText(mActivity, getString(R.string.too_many_attempts), Toast.LENGTH_LONG)
                    .show()
            } else if (error is ReaderConnectionError.Forbidden) {
                Toast.makeText(mActivity, getString(R.string.access_denied), Toast.LENGTH_LONG)
                    .show()
            }
        }

        setLogicalState(mLogicalState.copy(mLockingOrUnlocking = isConnecting))
        doorActionsFragment.show(mActivity.supportFragmentManager, "DOOR_ACTION_FRAGMENT")
    }

    // Runs the grant action straight away
    private fun grantActionClickListener(grantAction: () -> Unit) = View.OnClickListener {
        grantAction()
    }

    private fun bleOffClickListener(
        grantText: String,
        grantAction: () -> Unit,
        turnOffBluetoothButtonText: String,
        turnOffBluetoothAction: () -> Unit
    ) = View.OnClickListener {
        showExplanationPopup(
            getString(R.string.ble_off_title),
            getString(R.string.ble_off_explanation_text),
            grantText,
            grantAction,
            turnOffBluetoothButtonText,
            turnOffBluetoothAction
        )
    }

    /**
     * The deny button always uses the fixed NFC-disable label, so callers pass only the deny
     * action.
     */
    private fun nfcOffClickListener(
        grantText: String,
        grantAction: () -> Unit,
        denyAction: () -> Unit
    ) = View.OnClickListener {
        showExplanationPopup(
            getString(R.string.nfc_off_title),
            getString(R.string.nfc_off_explanation_text),
            grantText,
            grantAction,
            getString(R.string.nfc_off_disable_button_text),
            denyAction
        )
    }

    /**
     * This popup offers only the grant button, with no second choice.
     */
    private fun bleOffNoNfcClickListener(
        grantText: String,
        grantAction: () -> Unit
    ) = View.OnClickListener {
        showExplanationPopup(
            getString(R.string.ble_off_title),
            getString(R.string.ble_off_no_nfc),
            grantText,
            grantAction
        )
    }

    private fun bleOffNfcAvailableClickListener(
        grantText: String,
        grantAction: () -> Unit,
        denyText: String,
        denyAction: () -> Unit
    ) = View.OnClickListener {
        showExplanationPopup(
            getString(R.string.ble_off_title),
            getString(R.string.ble_off_nfc_available),
            grantText,
            grantAction,
            denyText,
            denyAction
        )
    }

    private fun locationOffClickListener(
        grantText: String,
        grantAction: () -> Unit,
        turnOffBluetoothButtonText: String,
        turnOffBluetoothAction: () -> Unit
    ) = View.OnClickListener {
        showExplanationPopup(
            getString(R.string.location_off_title),
            getString(R.string.location_off_explanation_text),
            grantText,
            grantAction,
            turnOffBluetoothButtonText,
            turnOffBluetoothAction
        )
    }

    private fun bluetoothConnectDeniedClickListener(
        grantText: String,
        grantAction: () -> Unit,
        turnOffBluetoothButtonText: String,
        turnOffBluetoothAction: () -> Unit
    ) = View.OnClickListener {
        showExplanationPopup(
            getString(R.string.bluetooth_connect_denied_title),
            getString(R.string.bluetooth_connect_denied_explanation_text),
            grantText,
            grantAction,
            turnOffBluetoothButtonText,
            turnOffBluetoothAction
        )
    }

    /**
     * This has the same shape as the listeners above, but the caller supplies the title and text.
     */
    private fun explanationClickListener(
        explanationTitle: String,
        explanationText: String,
        grantText: String,
        grantAction: () -> Unit,
        turnOffBluetoothButtonText: String,
        turnOffBluetoothAction: () -> Unit
    ) = View.OnClickListener {
        showExplanationPopup(
            explanationTitle,
            explanationText,
            grantText,
            grantAction,
            turnOffBluetoothButtonText,
            turnOffBluetoothAction
        )
    }

    /**
     * This must be assigned before any click handler runs. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var mActivity: MainActivity
    private lateinit var mBannerController: PrioritisedBannerController

    /**
     * Null means no unlock warning banner is currently showing.
     */
    internal var mActionUnlockWarningBannerHandler: PrioritisedBannerController.MessageHandle? = null
}
