/*
 * Shows simple alert dialogs and short toasts on the given Context. The last dialog and toast are
 * kept, so the next call can dismiss or cancel them first, and at most one of each stays on
 * screen. Both methods check that they run on the main thread.
 */
package com.mellarel.security.commandcentrecardholderapp.model

import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.mellarel.security.commandcentrecardholderapp.Util

/**
 * Helper for displaying simple UI elements
 */
class UiHelper(private val mContext: Context) {

    private var mAlert: AlertDialog? = null
    private var mToast: Toast? = null

    fun showSimpleAlert(title: String, message: String) {
        Util.verifyMainThread()
        // Dismissing the previous dialog keeps alerts from stacking before mAlert is replaced.
        mAlert?.dismiss()

        mAlert = AlertDialog.Builder(mContext)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
    }

    fun showShortToast(message: String) {
        Util.verifyMainThread()

        // Cancelling the previous toast lets the new message replace it instead of waiting behind
        // it.
        mToast?.cancel()
        val toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT)
        toast.show()
        mToast = toast
    }
}
