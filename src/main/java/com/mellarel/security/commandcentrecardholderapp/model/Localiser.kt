/*
 * Turns nullable Bluetooth connection sensitivity and scan mode values into display strings taken
 * from the app's resources through the given Context. Each extension picks a resource ID with a
 * when and falls back to a default string for null or unlisted values.
 */
package com.mellarel.security.commandcentrecardholderapp.model

import android.content.Context
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.mobileaccess.BluetoothConnectionSensitivity
import com.mellarel.security.mobileaccess.BluetoothScanMode

/**
 * Null and every value other than VERY_LOW or LOW show the normal label.
 */
fun BluetoothConnectionSensitivity?.localise(context: Context) =
    context.getString(
        when(this) {
            BluetoothConnectionSensitivity.VERY_LOW -> R.string.very_low
            BluetoothConnectionSensitivity.LOW -> R.string.low
            else -> R.string.normal
        }
    )

/**
 * Localises a BluetoothScanMode for display
 * @param shortenText Toggles the 'ble_background_off' string to a shortened version of it.
 */
fun BluetoothScanMode?.localise(context: Context, shortenText: Boolean = false) =
    context.getString(
        when(this) {
            // Low power, balanced and low latency map to low, medium and high. Null or unlisted
            // modes show unknown.
            BluetoothScanMode.BACKGROUND_LOW_POWER -> R.string.low
            BluetoothScanMode.BACKGROUND_BALANCED -> R.string.medium
            BluetoothScanMode.BACKGROUND_LOW_LATENCY -> R.string.high
            BluetoothScanMode.BACKGROUND_SCREEN_ON -> R.string.when_screen_on
            // Only FOREGROUND_ONLY reads shortenText.
            BluetoothScanMode.FOREGROUND_ONLY -> if (shortenText) R.string.ble_background_off_short else R.string.ble_background_off
            else -> R.string.unknown
        }
    )
