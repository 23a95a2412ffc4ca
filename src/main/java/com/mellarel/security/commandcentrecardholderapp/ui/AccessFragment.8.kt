package com.mellarel.security.commandcentrecardholderapp.ui

import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.RecyclerViewTableAdapter
import com.mellarel.security.mobileaccess.AccessResult
import com.mellarel.security.mobileaccess.AutomaticAccessListener
import com.mellarel.security.mobileaccess.BluetoothScanMode
import com.mellarel.security.mobileaccess.Reader
import com.mellarel.security.mobileaccess.ReaderUpdateListener
import com.mellarel.security.mobileaccess.SaltoAccessListener
import com.mellarel.security.mobileaccess.SaltoKeyIdentifier
import com.mellarel.security.mobileaccess.SaltoUpdateListener
import com.mellarel.security.mobileaccess.SdkFeatureStateListener
import com.mellarel.security.mobileaccess.SdkStateListener

class AccessFragment : TabBarFragment(),
    RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface,
    SdkStateListener,
    ReaderUpdateListener,
    AutomaticAccessListener,
    SaltoUpdateListener,
    SaltoAccessListener,
    SdkFeatureStateListener {

    internal lateinit var mActivity: MainActivity
    private lateinit var mView: RelativeLayout
    private var mExplanationAlertDialog: AlertDialog? = null

    private fun showExplanationPopup(
        explanationTitle: String,
        explanationText: String,
        grantButtonText: String?,
        grantButtonAction: (() -> Unit)?,
        denyButtonText: String?,
        denyButtonAction: (() -> Unit)?
    ) {
        val builder = AlertDialog.Builder(mActivity)
        val inflater = layoutInflater
        // The inflated view takes mView's layout params but is not attached to it, since the
        // dialog hosts the view.
        val dialogLayout = inflater.inflate(R.layout.explanation_popup, mView, false)
        val titleView = dialogLayout.findViewById<TextView>(R.id.explanation_title)
        titleView.text = explanationTitle
        val textView = dialogLayout.findViewById<TextView>(R.id.explanation_text)
        textView.text = explanationText

        // A button appears only when it has an action. With no action it keeps whatever visibility
        // the layout gives it. A null text keeps the layout's default label.
        grantButtonAction?.let {
            val grantButton = dialogLayout.findViewById<Button>(R.id.popup_grant_button)
            grantButtonText?.let {
                grantButton.text = grantButtonText
            }
            grantButton.visibility = View.VISIBLE
            grantButton.setOnClickListener {
                grantButtonAction()
                mExplanationAlertDialog?.dismiss()
            }
        }

        denyButtonAction?.let {
            val denyButton = dialogLayout.findViewById<Button>(R.id.popup_deny_button)
            denyButtonText?.let {
                denyButton.text = denyButtonText
            }
            denyButton.visibility = View.VISIBLE
            denyButton.setOnClickListener {
                denyButtonAction()
                mExplanationAlertDialog?.dismiss()
            }
        }

        builder.setView(dialogLayout)
        val dialog = builder.show()
        // Applied after show(), once the dialog has a window. Without a window nothing is set.
        dialog.window?.setBackgroundDrawable(
            ResourcesCompat.getDrawable(
                resources,
                R.drawable.layout_rounded_dialog_bg,
                null
            )
        )

        // Only the most recent dialog is kept here, so the button handlers dismiss that one.
        mExplanationAlertDialog = dialog
    }

    /**
     * Every field defaults to false, empty, null, zero or foreground-only scanning, so a new
     * LogicalState starts with nothing enabled or in progress.
     */
    data class LogicalState(
        val deviceNotSupported: Boolean = false,
        val isBluetoothScanningAvailable: Boolean = false,
        val shouldBeScanning: Boolean = false,
        val nfcStatus: FeatureStatus = FeatureStatus.empty,
        val bleStatus: FeatureStatus = FeatureStatus.empty,
        val locationStatus: FeatureStatus = FeatureStatus.empty,
        val backgroundTipDismissed: Boolean = false,
        val backgroundLocationStatus: FeatureStatus = FeatureStatus.empty,
        val bluetoothScanStatus: FeatureStatus = FeatureStatus.empty,
        val bluetoothConnectStatus: FeatureStatus = FeatureStatus.empty,
        val bluetoothScanMode: BluetoothScanMode = BluetoothScanMode.FOREGROUND_ONLY,
        val displayedReadersVersion: Long = 0L,
        val isConnecting: Boolean = false,
        val accessResult: AccessResult? = null,
        val connectingReaderId: String? = null,
        val activeSaltoKey: SaltoKeyIdentifier? = null,
        val saltoKeys: List<SaltoKeyIdentifier> = emptyList()
    )

    /**
     * Instructs the RecyclerViewTableAdapter as to how many distinct sections we require.
     */
    override fun numberOfSectionsInRecyclerView(recyclerView: RecyclerView): Int {
        return 2
    }

    override fun onReturnToReaderRequired(reader: Reader) {
    }

    override fun onReturnedToReader(reader: Reader) {
    }

}
