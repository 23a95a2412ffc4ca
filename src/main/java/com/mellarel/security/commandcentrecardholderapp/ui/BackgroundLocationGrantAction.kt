/*
 * Asks for one background location permission, supplied by the caller, or sends the user to the
 * app's system settings page when the permission can no longer be requested. Instances are invoked
 * as plain no-argument functions.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings

internal class BackgroundLocationGrantAction(
    private val canRequestBackgroundLocationPermissions: Boolean,
    private val fragment: AccessFragment,
    private val permission: String
) : () -> Unit {

    override fun invoke() {
        if (canRequestBackgroundLocationPermissions) {
            // The answer comes back tagged with PERMISSION_REQUEST_BACKGROUND_LOCATION.
            fragment.requestPermissions(arrayOf(permission),
                AccessFragment.PERMISSION_REQUEST_BACKGROUND_LOCATION)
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
