/*
 * Asks for whichever Bluetooth scan and connect permissions can still be requested, or falls back
 * to the app's settings page when neither can. Instances are invoked as no-argument functions.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings

internal class BluetoothPermissionGrantAction(
    private val canRequestBluetoothScanPermissions: Boolean,
    private val canRequestBluetoothConnectPermissions: Boolean,
    private val fragment: AccessFragment
) : () -> Unit {

    override fun invoke() {
        // Each flag is checked separately so that only requestable permissions are asked for. For
        // example, scan true and connect false requests BLUETOOTH_SCAN alone.
        if (canRequestBluetoothScanPermissions && canRequestBluetoothConnectPermissions) {
            // All three request branches share PERMISSION_REQUEST_BLUETOOTH_CONNECT, so the
            // request code alone does not show which subset was asked for.
            fragment.requestPermissions(arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
                ), AccessFragment.PERMISSION_REQUEST_BLUETOOTH_CONNECT)
        } else if (canRequestBluetoothScanPermissions) {
            fragment.requestPermissions(arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN), AccessFragment.PERMISSION_REQUEST_BLUETOOTH_CONNECT)
        } else if (canRequestBluetoothConnectPermissions) {
            fragment.requestPermissions(arrayOf(
                    Manifest.permission.BLUETOOTH_CONNECT), AccessFragment.PERMISSION_REQUEST_BLUETOOTH_CONNECT)
        } else {
            // Permissions can no longer be requested, so open the app's settings page instead
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.setData(Uri.fromParts("package", fragment.mActivity.packageName, null))
            fragment.startActivity(intent)
        }
    }
}
