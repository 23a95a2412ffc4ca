/*
 * Requests foreground location permission in the form that suits the running Android version, or
 * opens the app's settings page when the permission can no longer be requested. Instances are
 * invoked as no-argument functions.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

internal class LocationPermissionGrantAction(
    private val canRequestLocationPermissions: Boolean,
    private val fragment: AccessFragment
) : () -> Unit {

    override fun invoke() {
        if (canRequestLocationPermissions) {
            // The branches run from newest to oldest, so each device takes the highest API level
            // it matches. API 31 and up asks for fine and coarse location together.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                fragment.requestPermissions(arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ), AccessFragment.PERMISSION_REQUEST_FINE_LOCATION)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // API 29 and 30 ask for fine location only.
                fragment.requestPermissions(arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION), AccessFragment.PERMISSION_REQUEST_FINE_LOCATION)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // API 23 to 28 ask for coarse location only, under a separate request code. Below
                // API 23 no branch matches and nothing happens.
                fragment.requestPermissions(arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION),
                    AccessFragment.PERMISSION_REQUEST_COARSE_LOCATION)
            }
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
