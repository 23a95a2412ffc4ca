package com.mellarel.security.commandcentrecardholderapp.ui

import android.content.Intent
import android.net.Uri
import android.os.Build

internal class LocationPermissionGrantAction(
    private val canRequestLocationPermissions: Boolean,
    private val fragment: AccessFragment
) : () -> Unit {

    override fun invoke() {
        if (canRequestLocationPermissions) {
            // API 31+ asks for fine and coarse together, API 29–30 for fine only, API 23–28 for
            // coarse only under code 1 instead of 2. Below API 23 nothing is requested.
            if (Build.VERSION.SDK_INT >= 31) {
                fragment.requestPermissions(arrayOf(
                        "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.ACCESS_COARSE_LOCATION"
                    ), 2)
            } else if (Build.VERSION.SDK_INT >= 29) {
                fragment.requestPermissions(arrayOf(
                        "android.permission.ACCESS_FINE_LOCATION"), 2)
            } else if (Build.VERSION.SDK_INT >= 23) {
                fragment.requestPermissions(arrayOf(
                        "android.permission.ACCESS_COARSE_LOCATION"),
                    1)
            }
        } else {
            // Permissions can no longer be requested, so open the app's settings page instead
            val intent = Intent()
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            intent.addCategory("android.intent.category.DEFAULT")
            // Same settings fallback as the Bluetooth action.
            intent.setData(Uri.fromParts("package", fragment.mActivity.packageName, null))
            fragment.startActivity(intent)
        }
    }
}
