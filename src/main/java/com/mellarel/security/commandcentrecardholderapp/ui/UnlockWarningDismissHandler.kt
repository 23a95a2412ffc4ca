/*
 * Dismisses the unlock warning banner and then clears the fragment's handle to it.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

internal class UnlockWarningDismissHandler(
    private val fragment: AccessFragment
) : (PrioritisedBannerController.MessageHandle) -> Unit {

    override fun invoke(it: PrioritisedBannerController.MessageHandle) {
        it.dismiss()
        // Clearing the field after dismissing keeps the fragment from holding a handle to a banner
        // that is gone.
        fragment.mActionUnlockWarningBannerHandler = null
    }
}
