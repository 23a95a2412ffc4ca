package com.mellarel.security.commandcentrecardholderapp.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.android.cheatsheet.CheatSheet
import com.mellarel.security.commandcentrecardholderapp.AndroidMainThreadScheduler
import com.mellarel.security.commandcentrecardholderapp.FatalError
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.mobileaccess.AccessResult
import com.mellarel.security.mobileaccess.ReaderDistance
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.subscriptions.SerialSubscription
import rx.subscriptions.Subscriptions

/**
 * Manages a single row in the list of the device's Proximity Readers.
 *
 * [setReaderName] and [setReaderDistance] change content already in the UI.
 *
 * [enterConnectingScreenState], [enterAccessDecisionScreenState] and
 * [enterDisconnectedScreenState] change which image is displayed, a colour, and an animation
 *
 * The image displayed on the screen changes in 3 different ways:
 *  1. The actual image changes. This is performed by [setImage]
 *  2. The colour that is applied to this image displayed changes. This is performed by
 *     [setImageWithColor]
 *  3. The image in view fades out and is then replaced with another image. This is performed
 *     by [startFadeOutAnimation]. The rules for what image is displayed should be placed in
 *     the callback of the animation as [setImage] gets called in the callback
 */
class ReaderRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val mReaderNameTextView: TextView = itemView.findViewById(R.id.readerNameTextView)
    private val mProximityImageView: ImageView = itemView.findViewById(R.id.proximity_image_view)
    private val mActionsButton: Button = itemView.findViewById(R.id.show_actions_button)

    private val mProximityLowImage = ContextCompat.getDrawable(itemView.context, R.mipmap.ic_proximity_low) ?: throw FatalError("missing resource ic_proximity_low")
    private val mProximityMediumImage = ContextCompat.getDrawable(itemView.context, R.mipmap.ic_proximity_medium) ?: throw FatalError("missing resource ic_proximity_medium")
    private val mProximityHighImage = ContextCompat.getDrawable(itemView.context, R.mipmap.ic_proximity_high)?: throw FatalError("missing resource ic_proximity_high")
    private val mWaveImage = ContextCompat.getDrawable(itemView.context, R.mipmap.ic_wave)?: throw FatalError("missing resource ic_wave")
    // Mutated, as each row tints its own copy with its access decision
    private val mWaveInvertedImage = ContextCompat.getDrawable(itemView.context, R.mipmap.ic_wave_inverted)?.mutate() ?: throw FatalError("missing resource ic_wave_inverted")

    /**
     * Triggers to update the content of the UI.
     */
    private val mTimerSubscription = SerialSubscription()
    private val mActionsButtonEnabledSubscription = SerialSubscription()

    /**
     * The last reader distance received. Cached so that it can be displayed again when the
     * row returns to the disconnected state.
     */
    private var mLastReaderDistance : ReaderDistance = ReaderDistance.MEDIUM

    /**
     * Whether the screen state is showing a the access result, valid or invalid. When this is false
     * the screen state is reset to disconnected state.
     */
    private var mIsShowingAccessDecision = false

    /**
     * An animatorset used to handle the finish of an animation to transition the access decision
     * screen state to disconnected state.
     */
    private var mAnimationSet: AnimatorSet? = null

    /**
     * Whether the screen state is showing the connecting screen state.
     */
    private var mIsConnecting = false

    init {
        mProximityLowImage.setColorFilter(ContextCompat.getColor(itemView.context, R.color.color_primary), PorterDuff.Mode.SRC_ATOP)
        mProximityMediumImage.setColorFilter(ContextCompat.getColor(itemView.context, R.color.color_primary), PorterDuff.Mode.SRC_ATOP)
        mProximityHighImage.setColorFilter(ContextCompat.getColor(itemView.context, R.color.color_primary), PorterDuff.Mode.SRC_ATOP)
        mWaveImage.setColorFilter(ContextCompat.getColor(itemView.context, R.color.color_primary), PorterDuff.Mode.SRC_ATOP)
        mWaveInvertedImage.setColorFilter(ContextCompat.getColor(itemView.context, R.color.color_primary), PorterDuff.Mode.SRC_ATOP)

        mActionsButton.visibility = View.VISIBLE
        mActionsButton.adjustTouchTarget() // Enlarge the touch area of the actions button
        CheatSheet.setup(mActionsButton)
    }

    // --------------------------------------------------------
    // Updates from the presenter
    // --------------------------------------------------------

    /**
     * Sets the reader name to display
     *
     * @param readerName the name of the reader to be displayed
     */
    fun setReaderName(readerName: String?) {
        // A null name shows "Unknown".
        mReaderNameTextView.text = readerName ?: "Unknown"
    }

    /**
     * Sets the reader distance to define the icon to display.
     *
     * Used in a disconnected screen state
     *
     * @param distance the distance from the reader
     */
    fun setReaderDistance(distance: ReaderDistance) {
        // Compared before the cache is overwritten on the next line.
        val readerDistanceHasChanged = mLastReaderDistance != distance

        mLastReaderDistance = distance

        // The distance is still cached while connecting, so enterDisconnectedScreenState can show
        // it later.
        if (mIsConnecting) return

        if (readerDistanceHasChanged) {
            updateProximityImageViewForDistance(distance)
        }
    }

    // --------------------------------------------------------
    // Screen State managers
    // --------------------------------------------------------

    /**
     * Transition the reader screen state into a connecting state.
     */
    fun enterConnectingScreenState() {
        // Stops any running blink or access-decision timer before the connecting flag is set. The
        // decision that timer would have ended ends here, so a later disconnect is shown.
        mTimerSubscription.set(Subscriptions.empty())
        mIsShowingAccessDecision = false

        mIsConnecting = true

        // An initial delay of 0 swaps the image at once, then every 400 ms, so one full blink
        // takes 800 ms. onBackpressureLatest drops ticks the main thread has not yet handled.
        mTimerSubscription.set(Observable.interval(0, 400L, TimeUnit.MILLISECONDS)
                .onBackpressureLatest()
                .observeOn(AndroidMainThreadScheduler.instance())
                .subscribe {
                    // Simulate a blinking wave
                    if (mProximityImageView.drawable == mWaveImage) {
                        setImage(mWaveInvertedImage)
                    } else {
                        setImage(mWaveImage)
                    }
                })
    }

    /**
     * Transition the reader screen into the access decision state when an access decision is
     * returned.
     */
    fun enterAccessDecisionScreenState(accessResult: AccessResult) {
        mIsShowingAccessDecision = true

        if (accessResult.isAccessGranted) {
            // This tints this row's mWaveInvertedImage. enterDisconnectedScreenState resets it to
            // color_primary so the blinking wave is not left green or red.
            setImageWithColor(mWaveInvertedImage, R.color.text_green)
        } else {
            setImageWithColor(mWaveInvertedImage, R.color.red)

        }

        // The decision is held for 2700 ms, then faded over 300 ms, about 3 s in total. Setting
        // this also unsubscribes the blinking timer.
        mTimerSubscription.set(Observable.timer(2700L, TimeUnit.MILLISECONDS)
                .onBackpressureLatest()
                .observeOn(AndroidMainThreadScheduler.instance())
                .subscribe({ startFadeOutAnimation() }))
    }

    /**
     * Transition the screen state to a disconnected state. Does nothing while an access
     * decision is being shown.
     */
    fun enterDisconnectedScreenState() {
        // Do nothing if we should be displaying an access decision
        if (mIsShowingAccessDecision) return

        // The fade-out leaves alpha at 0, so it must be restored before the next image shows.
        mProximityImageView.alpha = 1f

        mTimerSubscription.set(Subscriptions.empty())
        mWaveInvertedImage.setColorFilter(ContextCompat.getColor(itemView.context, R.color.color_primary), PorterDuff.Mode.SRC_ATOP)

        updateProximityImageViewForDistance(mLastReaderDistance)

        // Cleared last, so setReaderDistance updates the image again from here on.
        mIsConnecting = false
    }

    /**
     * Stop the animation that is being executed
     */
    fun cancelAnimation() {

        // Listeners are removed before cancel so their callbacks do not also run
        // enterDisconnectedScreenState.
        mAnimationSet?.let {
            it.removeAllListeners()
            it.cancel()
            mAnimationSet = null
        }

        // This must be cleared first, or enterDisconnectedScreenState returns at its guard and the
        // decision stays on screen.
        mIsShowingAccessDecision = false
        enterDisconnectedScreenState()
    }

    /**
     * Gracefully fade out an access decision and return to the disconnected screen state.
     */
    private fun startFadeOutAnimation() {
        mAnimationSet = AnimatorSet()

        // "alpha" is resolved by name to View.setAlpha. The value goes from fully opaque to fully
        // transparent.
        val fadeOut = ObjectAnimator.ofFloat(mProximityImageView, "alpha", 1f, 0f)
        fadeOut.duration = 300

        mAnimationSet?.let { animatorSet ->
            animatorSet.play(fadeOut)
            animatorSet.addListener(object : AnimatorListenerAdapter() {

                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    // Cleared before the call for the same reason: otherwise the guard skips the
                    // reset.
                    mIsShowingAccessDecision = false
                    enterDisconnectedScreenState()
                }

                override fun onAnimationCancel(animation: Animator) {
                    super.onAnimationCancel(animation)
                    // mIsShowingAccessDecision is not cleared here, so this call returns at its
                    // guard unless the flag was already cleared.
                    enterDisconnectedScreenState()
                }
            })

            animatorSet.start()
        }
    }

    // --------------------------------------------------------
    // Image helper methods
    // --------------------------------------------------------

    private fun setImage(image: Drawable) {
        mProximityImageView.setImageDrawable(image)
    }

    private fun setImageWithColor(image: Drawable, @ColorRes colorRes: Int) {
        setImage(image)

        val colour = ContextCompat.getColor(itemView.context, colorRes)

        // This is the same instance just set, so the tint stays on the row's drawable after the
        // view changes image.
        val drawable = mProximityImageView.drawable
        drawable.setColorFilter(colour, PorterDuff.Mode.SRC_ATOP)
    }

    private fun updateProximityImageViewForDistance(distance: ReaderDistance) {

        when (distance) {
            ReaderDistance.FAR -> setImage(mProximityLowImage)
            ReaderDistance.MEDIUM -> setImage(mProximityMediumImage)
            ReaderDistance.NEAR -> setImage(mProximityHighImage)
            else -> throw FatalError("unhandled ReaderDistance")
        }
    }

    // --------------------------------------------------------
    // Actions
    // --------------------------------------------------------

    /**
     * Set a click listener for the action menu.
     */
    fun setAction(action: Runnable) {
        mActionsButton.setOnClickListener {
            // The enabled state is checked when the click happens, so the action never runs while
            // disabled.
            if (mActionsButton.isEnabled) {
                action.run()
            }
        }
    }

    /**
     * Sets whether the action button can be seen in the UI
     */
    fun setExtendedActionsAvailability(isAvailable: Boolean) {
        // INVISIBLE keeps the button's space, so the row layout does not shift.
        mActionsButton.visibility = if (isAvailable) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Sets an observable to enable/disable this reader actions button
     */
    fun setActionsButtonEnabledObservable(observable: Observable<Boolean>) {
        // No scheduler is applied here, so the button updates on whatever thread the observable
        // emits on. Setting a new observable unsubscribes the previous one.
        mActionsButtonEnabledSubscription.set(observable.subscribe {
            mActionsButton.isEnabled = it
        })
    }

    /**
     * Stops updating the actions button's enabled state from the observable
     */
    fun unsetActionsButtonEnabledObservable() {
        mActionsButtonEnabledSubscription.set(Subscriptions.empty())
    }

}
