package com.mellarel.security.commandcentrecardholderapp.ui

class PrioritisedBannerMessage(val priority: MessagePriority, val message: String, val actionMessage: String?) {
    /** External agent that consumes the message can decide that they want to show a loading indicator rather than the action view */
    var isLoading = false

    /** The listener executed should the user click on the action item */
    var actionClickListener : ((handle: PrioritisedBannerController.MessageHandle) -> Unit)? = null
        /**
         * The listener can only be assigned through setOnActionClickListener. It is read each time
         * the message is rendered.
         */
        private set

    fun setOnActionClickListener(listener: (handle: PrioritisedBannerController.MessageHandle) -> Unit) {
        actionClickListener = listener
    }
}
