/*
 * Shows the five Bluetooth scan modes as one list section, checks the row matching the stored
 * mode, and saves a tapped mode to preferences and the mobile access SDK. The check flags in
 * mScanModeTypeList feed the adapter's bind callbacks, and changeBackgroundScanMode rewrites those
 * flags and notifies each row. On resume, after a permission answer and during each selection, the
 * stored mode is compared with the background location grant to show or dismiss a warning banner.
 * While the activity exists it also listens to SDK state, to show a note when NFC may still be
 * used whatever the Bluetooth setting.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.Manifest.permission
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.RecyclerViewTableAdapter
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator
import com.mellarel.security.commandcentrecardholderapp.model.localise
import com.mellarel.security.commandcentrecardholderapp.model.Preferences
import com.mellarel.security.mobileaccess.BluetoothScanMode
import com.mellarel.security.mobileaccess.MobileAccess
import com.mellarel.security.mobileaccess.MobileAccessState
import com.mellarel.security.mobileaccess.SdkStateListener

/**
 * Activity for setting the app's BLE background scanning mode.
 */
internal class BackgroundScanningConfigurationActivity :
    CenterTitleActivity(),
    RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface,
    SdkStateListener {

    private val mPreferences: Preferences = ServiceLocator.sharedLocator.preferences
    private val mMobileAccessSdk: MobileAccess = ServiceLocator.sharedLocator.mobileAccess
    /**
     * Assigned at the end of onCreate; onResume and row taps only come after that, so
     * checkBackgroundPermissionsStatus can use it safely.
     */
    private lateinit var mBannerController: PrioritisedBannerController
    /**
     * Handle of the warning banner now shown; null means none is shown, and a non-null value stops
     * a second copy being pushed.
     */
    private var mPermissionsWarningBannerHandler: PrioritisedBannerController.MessageHandle? = null

    /**
     * Adapter row index equals list index, so row 2 is BACKGROUND_LOW_POWER; reordering the adds
     * below reorders the rows.
     */
    private val mScanModeTypeList = ArrayList<ScanModeType>()

    private lateinit var mTableAdapter: RecyclerViewTableAdapter

    /**
     * isChecked is read whenever a row is bound, so it must be updated before that row is
     * notified.
     */
    private class ScanModeType(val scanMode: BluetoothScanMode, var isChecked: Boolean)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_background_scanning_configuration)

        findViewById<RecyclerView>(R.id.scan_frequency_recycler_view).apply {
            // The activity serves as the adapter's data source, answering the section, row, bind
            // and select callbacks below.
            mTableAdapter = RecyclerViewTableAdapter(this, this@BackgroundScanningConfigurationActivity)
            adapter = mTableAdapter
        }

        /**
         * The initial check flags all derive from this one read; if the stored mode matches none
         * of the five, no row starts checked.
         */
        val scanMode = mPreferences.bluetoothScanMode
        updateBehaviourTextView(scanMode)

        // Add options to the list
        // Option: All-time scan - LOW LATENCY
        mScanModeTypeList.add(ScanModeType(BluetoothScanMode.BACKGROUND_LOW_LATENCY, scanMode == BluetoothScanMode.BACKGROUND_LOW_LATENCY))
        // Option: All-time scan - BALANCED
        mScanModeTypeList.add(ScanModeType(BluetoothScanMode.BACKGROUND_BALANCED, scanMode == BluetoothScanMode.BACKGROUND_BALANCED))
        // Option: All-time scan - LOW POWER
        mScanModeTypeList.add(ScanModeType(BluetoothScanMode.BACKGROUND_LOW_POWER, scanMode == BluetoothScanMode.BACKGROUND_LOW_POWER))
        // Option: Only when screen on scan
        mScanModeTypeList.add(ScanModeType(BluetoothScanMode.BACKGROUND_SCREEN_ON, scanMode == BluetoothScanMode.BACKGROUND_SCREEN_ON))
        // Option: Off - BLE is only scanned in the foreground
        mScanModeTypeList.add(ScanModeType(BluetoothScanMode.FOREGROUND_ONLY, scanMode == BluetoothScanMode.FOREGROUND_ONLY))

        /**
         * Paired with removal in onDestroy, so onStateChanged only touches views while the
         * activity exists.
         */
        mMobileAccessSdk.addSdkStateListener(this)

        mBannerController = PrioritisedBannerController(findViewById<CardView>(R.id.simple_banner_root_background_access_config))
    }

    override fun onDestroy() {
        super.onDestroy()
        mMobileAccessSdk.removeSdkStateListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a permission granted or revoked in system settings while away
        // is reflected in the banner.
        checkBackgroundPermissionsStatus()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressedDispatcher.onBackPressed()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Section 0 is the only section, per numberOfSectionsInRecyclerView.
     */
    override fun registerViewHolders(recyclerView: RecyclerView, recyclerViewTableAdapter: RecyclerViewTableAdapter) {
        recyclerViewTableAdapter.registerViewHolderForSection(
            R.layout.viewholder_checkbox_row,
            ConnectionSensitivityRowViewHolder::class.java,
            0
        )
    }

    override fun bindViewHolderForRowAtIndexPath(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath) {
        // The cast holds because the only registered holder type is
        // ConnectionSensitivityRowViewHolder.
        val checkboxRowViewHolder = viewHolder as ConnectionSensitivityRowViewHolder
        checkboxRowViewHolder.setChecked(mScanModeTypeList[indexPath.row].isChecked)
        checkboxRowViewHolder.setSensitivityName(mScanModeTypeList[indexPath.row].scanMode.localise(this))
    }

    override fun numberOfSectionsInRecyclerView(recyclerView: RecyclerView) = 1

    override fun numberOfRowsInSection(recyclerView: RecyclerView, section: Int): Int {
        return mScanModeTypeList.size
    }

    override fun didSelectRowAtIndexPath(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath) {
        changeBackgroundScanMode(indexPath.row)
    }

    override fun onStateChanged(isScanning: Boolean, states: Collection<MobileAccessState>) {
        // Example: states without NO_NFC_FEATURE or NFC_ERROR_DISABLED and autoconnect enabled
        // show the note; either state present or autoconnect off hides it.
        val mayUseNfc = (!states.contains(MobileAccessState.NO_NFC_FEATURE) && !states.contains(MobileAccessState.NFC_ERROR_DISABLED)) &&
            mPreferences.isNfcAutoconnectEnabled
        findViewById<View>(R.id.nfcUsedRegardlessOfBleText).visibility = if (mayUseNfc) View.VISIBLE else View.GONE
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        // The request code is not checked, so any permission answer refreshes the banner.
        checkBackgroundPermissionsStatus()
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Shows a banner linking to the location settings while a background scan mode is selected without the background
     * location permission, and dismisses it otherwise.
     */
    private fun checkBackgroundPermissionsStatus() {
        // Reads the stored preference rather than the list, so it reflects the mode only once
        // changeBackgroundScanMode has saved it.
        val backgroundMode = mPreferences.bluetoothScanMode.isBackgroundMode()

        // Background location is a separate permission only from Android 10 (Q), so on older
        // versions the banner is always dismissed.
        if (backgroundMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Only display each once
            if (mPermissionsWarningBannerHandler == null) {
                val hintText: String
                // From Android 12 (S) the hint uses the wording about precise background location.
                hintText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    getString(R.string.ble_precise_background_permissions_hint)
                } else {
                    getString(R.string.ble_background_permissions_hint)
                }
                PrioritisedBannerMessage(MessagePriority.HIGH, hintText, getString(R.string.settings)).apply {
                    setOnActionClickListener {
                        val i = Intent()
                        // The action button opens the system location settings screen.
                        i.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
                        startActivity(i)
                    }
                    mPermissionsWarningBannerHandler = mBannerController.pushContent(this)
                }
            }
        } else {
            // Clearing the handle lets a later check push a fresh banner.
            mPermissionsWarningBannerHandler?.dismiss()
            mPermissionsWarningBannerHandler = null
        }
    }

    /**
     * Change Background Scan Mode, set checkbox against the selected behaviour and refresh the view.
     *
     * @param changeIndex The index to update the scan mode.
     */
    private fun changeBackgroundScanMode(changeIndex: Int) {
        val size = mScanModeTypeList.size
        // Example: tapping row 1 of five checks row 1, unchecks rows 0, 2, 3 and 4, and notifies
        // all five.
        for (i in 0 until size) {
            if (i == changeIndex) {
                // Check the checkbox the user clicked
                mScanModeTypeList[i].isChecked = true
                val scanMode = mScanModeTypeList[i].scanMode
                // Saved before the SDK call and before the banner checks, since
                // checkBackgroundPermissionsStatus reads this preference.
                mPreferences.bluetoothScanMode = scanMode
                mMobileAccessSdk.setBluetoothBackgroundScanMode(scanMode)
                updateBehaviourTextView(scanMode)

                // If BLE background scan option was one that requires background location and no permission is granted, request them
                if (scanMode.isBackgroundMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    var permissionsToRequest: Array<String>
                    // Fine location is added to the request only when it is not already held. From
                    // Android 11 it is asked for alone then, as a request that also names background
                    // location is ignored; background location follows on a later choice.
                    if (ContextCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        permissionsToRequest = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) arrayOf(permission.ACCESS_FINE_LOCATION)
                            else arrayOf(permission.ACCESS_FINE_LOCATION, permission.ACCESS_BACKGROUND_LOCATION)
                    } else {
                        permissionsToRequest = arrayOf(permission.ACCESS_BACKGROUND_LOCATION)
                    }

                    // Don't ask again if the user has refused the location permission before and no rationale is due for every permission
                    var requestPermission = true
                    // With a single permission requested this is just that permission's rationale
                    // flag.
                    val hasRationaleForAllPermissions = permissionsToRequest.all { permission ->
                        ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
                    }
                    // Example: refused flag set and rationale false for fine location means no
                    // dialog; the banner then stays up as the only prompt.
                    if (!hasRationaleForAllPermissions && mPreferences.isLocationPermissionRefused) {
                        requestPermission = false
                    }

                    // Code 3 is sent with the request; onRequestPermissionsResult does not compare
                    // it.
                    if (requestPermission) {
                        // Location permission request code
                        requestPermissions(permissionsToRequest, 3)
                    }
                }
            } else {
                // Uncheck all other checkboxes
                mScanModeTypeList[i].isChecked = false
            }
            mTableAdapter.notifyItemChanged(i)
            // Runs once per row, so for rows before the tapped index it still sees the previous
            // stored mode; the call on the last row settles the banner for the new mode.
            checkBackgroundPermissionsStatus()
        }
    }

    private fun updateBehaviourTextView(scanMode: BluetoothScanMode) {
        // FOREGROUND_ONLY and any mode not listed fall through to the off text.
        val behaviourTextRes = when(scanMode) {
            BluetoothScanMode.BACKGROUND_LOW_LATENCY -> R.string.background_behavior_high
            BluetoothScanMode.BACKGROUND_BALANCED -> R.string.background_behavior_medium
            BluetoothScanMode.BACKGROUND_LOW_POWER -> R.string.background_behavior_low
            BluetoothScanMode.BACKGROUND_SCREEN_ON -> R.string.background_behavior_only_when_screen_on
            else -> R.string.background_behavior_off
        }
        findViewById<TextView>(R.id.scanFrequencyBehaviourTextView).setText(behaviourTextRes)

        // The note about high-power scanning while the screen is on is hidden only for
        // FOREGROUND_ONLY.
        findViewById<View>(R.id.highPowerBluetoothAlwaysWhenScreenOnText).visibility =
            if (scanMode == BluetoothScanMode.FOREGROUND_ONLY) View.GONE else View.VISIBLE
    }
}
