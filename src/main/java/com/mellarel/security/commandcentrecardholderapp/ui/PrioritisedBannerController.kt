package com.mellarel.security.commandcentrecardholderapp.ui

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ProgressBar
import android.widget.TextView
import com.mellarel.security.commandcentrecardholderapp.AndroidMainThreadScheduler
import com.mellarel.security.commandcentrecardholderapp.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rx.Observable
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class PrioritisedBannerController(private val bannerRootView: View) {

    companion object {
        private const val ANIMATION_DURATION_MS = 250
        private val LOG: Logger = LoggerFactory.getLogger(PrioritisedBannerController::class.java)
    }

    /**
     * Keeps track of the current state of the banner, or if the banner has a queued state transition.
     */
    private enum class BannerState {
        CLOSED, OPENED, OPENING, CLOSING
    }

    private val mMessages: ArrayList<PrioritisedBannerMessage> = ArrayList()

    private val mTextView: TextView = bannerRootView.findViewById(R.id.banner_message)
    private val mActionView: TextView = bannerRootView.findViewById(R.id.banner_action)
    private val mProgressView: ProgressBar = bannerRootView.findViewById(R.id.banner_progress)

    private var mState: BannerState = BannerState.CLOSED

    init {
        // Initialise controls to default states
        mActionView.visibility = View.GONE
        mProgressView.visibility = View.GONE

        // Initialise View state to closed state.
        closeBanner(false)
    }

    fun pushContent(message: PrioritisedBannerMessage?) : MessageHandle {
        // Ignore null banner messages.
        if (message == null) {
            // A handle holding null turns dismiss and showLoadingIndicator into no-ops, so callers
            // never need to check it.
            return MessageHandle(null)
        }

        // Add message to our stack.
        mMessages.add(message)

        // Sort messages by display priority each time to maintain lowest to highest priority order
        mMessages.sortWith(Comparator { m1, m2 -> m1.priority.value - m2.priority.value })

        // Render message to UI views
        updateMessages()

        // Return MessageHandle to caller
        return MessageHandle(message)
    }

    private fun updateMessages() {
        // The list is kept sorted from lowest to highest priority, so the last element is the
        // message with the highest priority, and null means nothing is left to show.
        val message = if (mMessages.size > 0) mMessages[mMessages.size-1] else null
        // Open or closed is judged by the view's visibility, so a banner that is still opening
        // counts as open. A closing one counts as closed: openBanner opens it again once closed.
        if (bannerRootView.visibility != View.GONE && mState != BannerState.CLOSING) {

            // Banner is currently open, so update contents or close based on message validity.
            if (message != null) {
                LOG.debug("updating existing banner")
                setViewContents(message)
            }
            else {
                LOG.debug("closing banner")
                closeBanner(true)
            }
        }

        // Banner currently closed, so open it with the provided message.
        else if (message != null) {
            LOG.debug("showing banner")
            openBanner(message, true)
        }
    }

    private fun openBanner(bannerMessage: PrioritisedBannerMessage, animated: Boolean) {
        // Guards against multiple simultaneous calls to open the banner.
        if (mState == BannerState.OPENING || mState == BannerState.OPENED) {
            LOG.debug("openBanner attempting to open banner but it is already opened or opening")
            return
        }
        else if (mState == BannerState.CLOSING) {
            // Close is in progress so let's wait until it's complete before opening the banner
            Observable.timer(2, TimeUnit.SECONDS, AndroidMainThreadScheduler.instance()).subscribe { openBanner(bannerMessage, animated); return@subscribe }
            return
        }

        LOG.debug("openBanner message:{}, animated: {}", bannerMessage.message, animated)

        val done = {
            mState = BannerState.OPENED
            bannerRootView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            bannerRootView.requestLayout()
        }

        // Opens the banner immediately with the specified message and no transition.
        if (!animated) {
            done()
            return
        }

        // Show the banner with a height transition
        mState = BannerState.OPENING
        bannerRootView.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        var measuredHeight = bannerRootView.measuredHeight
        bannerRootView.layoutParams.height = 1

        // set message text values
        setViewContents(bannerMessage)

        // set view alpha to 0 ready for transition
        mTextView.alpha = 0f
        bannerRootView.visibility = View.VISIBLE

        // animate banner opening and show message text once visible
        val o = object: Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                when (interpolatedTime) {
                    // The last frame hands over to done(), which sets the height to WRAP_CONTENT
                    // instead of the measured pixel height, so later content changes can resize
                    // the banner.
                    1f -> done()
                    else -> {
                        bannerRootView.layoutParams.height = (measuredHeight * interpolatedTime).toInt()
                        bannerRootView.requestLayout()
                    }
                }
                // The text fades in on a squared curve. At the halfway point of the height
                // animation its alpha is only 0.25, so it shows up mostly after the banner has
                // grown.
                mTextView.alpha = interpolatedTime * interpolatedTime
            }
            override fun willChangeBounds() : Boolean {
                return true
            }
        }

        o.duration = ANIMATION_DURATION_MS.toLong()
        bannerRootView.startAnimation(o)
    }

    private fun closeBanner(animated: Boolean) {
        val done = {
            mState = BannerState.CLOSED
            bannerRootView.visibility = View.GONE
            setViewContents(null)
        }
        // Close banner immediately
        if (animated == false) {
            done()
            return
        }

        // Close banner animated
        var measuredHeight = bannerRootView.measuredHeight
        mState = BannerState.CLOSING
        val o = object: Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                when (interpolatedTime) {
                    1f -> done()
                    else -> bannerRootView.layoutParams.height = measuredHeight - (measuredHeight.times(interpolatedTime)).toInt()
                }
                // This is the mirror of the opening fade. At the halfway point the alpha is 1 -
                // 0.25 = 0.75, so the text stays readable for most of the collapse.
                mTextView.alpha = 1 - interpolatedTime * interpolatedTime
                bannerRootView.requestLayout()
            }
            override fun willChangeBounds() : Boolean {
                return true
            }
        }
        o.duration = ANIMATION_DURATION_MS.toLong()
        bannerRootView.startAnimation(o)
    }

    private fun setViewContents(bannerMessage: PrioritisedBannerMessage?) {
        // null values will just reset the views back to their initial/closed state
        if (bannerMessage == null) {
            mTextView.text = ""
            mActionView.text = ""
            mActionView.visibility = View.GONE
            mProgressView.visibility = View.GONE
            return
        }

        // Populate message views
        val message = bannerMessage.message
        val actionMessage = bannerMessage.actionMessage
        val loading = bannerMessage.isLoading
        val actionClickListener = bannerMessage.actionClickListener

        // Configure banner
        mTextView.text = message
        mActionView.text = actionMessage

        // Action click listener determines if we enable the action view's click listener or not.
        if (actionClickListener != null) {
            val handle = MessageHandle(bannerMessage)
            // The listener gets a fresh handle to the same message, so it can dismiss that message
            // or set its loading state.
            mActionView.setOnClickListener({ actionClickListener(handle) })

            // Show action or progress bar depending on the bannerMessage's loading state.
            if (loading) {
                mProgressView.visibility = View.VISIBLE
                mActionView.visibility = View.GONE
            } else {
                mActionView.visibility = View.VISIBLE
                mProgressView.visibility = View.GONE
            }

        } else {
            mActionView.setOnClickListener(null)
            mActionView.visibility = View.GONE
            mProgressView.visibility = View.GONE
        }
    }

    inner class MessageHandle(mBannerMessage: PrioritisedBannerMessage?) {

        private val mBannerMessage: PrioritisedBannerMessage? = mBannerMessage

        private fun invalidate() {
            if (mBannerMessage == null)
                return

            // Re-renders from the top of the list. If this message is not the highest priority,
            // the banner does not change.
            updateMessages()
        }

        /**
         * Sets the loading/spinner state of an action view item.
         */
        internal fun showLoadingIndicator(isLoading: Boolean) {
            if (mBannerMessage == null)
                return

            // show/hide indeterminate spinner.
            mBannerMessage.isLoading = isLoading
            invalidate()
        }

        /**
         * Dismisses the message from the bannerController's stack.
         * If other messages remain, the highest priority one is shown instead of closing the banner.
         */
        internal fun dismiss() {
            if (mBannerMessage == null)
                return

            // After the first call the message is no longer in the list, so dismissing it again
            // does not re-render.
            if (mMessages.contains(mBannerMessage)) {
                mMessages.remove(mBannerMessage)
                invalidate()
            }
        }
    }
}
