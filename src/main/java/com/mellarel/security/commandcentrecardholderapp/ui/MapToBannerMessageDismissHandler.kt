/*
 * Dismisses whatever banner message handle it is given, as a reusable function object.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

internal object MapToBannerMessageDismissHandler : (PrioritisedBannerController.MessageHandle) -> Unit {

    override fun invoke(mh: PrioritisedBannerController.MessageHandle) {
        mh.dismiss()
    }
}
