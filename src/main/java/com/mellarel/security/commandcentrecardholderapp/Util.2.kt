package com.mellarel.security.commandcentrecardholderapp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Throws a [FatalError] when null, running the precondition prior to throwing
 * **/
inline fun <reified T : Any> T?.guardElse(orElse: (T?) -> Unit): T {
    if (this == null) {
        // orElse always gets null. Being inline, a return inside it leaves the caller and skips
        // the throw.
        orElse(this)
        throw FatalError("guard failed; ")
    }

    return this
}

private val HEX_ARRAY = "0123456789ABCDEF".toCharArray()

fun ByteArray.toHexString(): String {
    val hexChars = CharArray(size * 2)

    for (j in indices) {
        // Masking undoes sign extension, so byte -1 becomes 255 and prints as "FF".
        val v = get(j).toInt() and 0xFF
        hexChars[j * 2] = HEX_ARRAY[v ushr 4]
        hexChars[j * 2 + 1] = HEX_ARRAY[v and 0x0F]
    }

    return String(hexChars)
}


fun Date.formatRelative(to: Date = Date()): String {
    // Within 18 hours before `to`, or any time later, shows the time only; anything older shows
    // the date only.
    val relativeFormat = if (this.after(Date(to.time - 18 * 60 * 60 * 1000))) {
        SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, Locale.getDefault())
    } else {
        SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, Locale.getDefault())
    }
    return relativeFormat.format(this)
}

fun Date.formatFull(): String {
    val formatter = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, Locale.getDefault())
    return formatter.format(this)
}
