/*
 * Shows one help tip at a time: setType puts the tip's text in the TextView and its title on the
 * activity, then startAnimations either sets a static image or inflates an animated stub layout
 * into the stub container and starts a looping AnimatorSet. The running set and the stub container
 * live in Ref holders, so the companion functions can store them and stopAnimations can later
 * cancel the set and empty the container. setType needs onCreateView to have run first, because it
 * touches the lateinit views. onDestroyView stops the animation. Each perform function targets
 * inflated animators at the stub's images, staggers them with start delays and plays them
 * together, restarting via the repeating listener.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.content.Context
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mellarel.security.commandcentrecardholderapp.FatalError
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.Ref

class HelpDetailsFragment : Fragment() {

    private lateinit var mImageView: ImageView
    private lateinit var mTextView: TextView
    private lateinit var mView: View

    /**
     * The perform functions assign the set they start here; stopAnimations reads it back to cancel
     * it and then clears it to null.
     */
    private val mAnimatorSet = Ref<AnimatorSet?>(null)
    /**
     * Holds the tip_stub_container itself, not the inflated child, so unbinding it removes every
     * stub view and leaves the container empty for the next tip.
     */
    private val mStubView = Ref<View?>(null)

    /**
     * Stays null until setType runs; startAnimations throws FatalError if it is still null.
     */
    private var mType: HelpActivity.TipType? = null

    init {
        // Needed so the fragment receives onOptionsItemSelected for the Up item.
        setHasOptionsMenu(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow goes through the back dispatcher, so it acts like Back; returning true
        // marks the item as handled.
        if (item.itemId == android.R.id.home) {
            activity?.onBackPressedDispatcher?.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val result = inflater.inflate(R.layout.fragment_help_details, container, false)
        mView = result
        mImageView = result.findViewById(R.id.tip_image_view)
        mTextView = result.findViewById(R.id.tip_text_view)
        // Lets long tip text scroll inside the TextView.
        mTextView.movementMethod = ScrollingMovementMethod()

        return result
    }

    override fun onDestroyView() {
        // The repeating animation ends with the views it runs on
        stopAnimations()
        super.onDestroyView()
    }

    fun setType(type: HelpActivity.TipType) {
        // Runs first so the previous tip's animator is cancelled and its stub views are removed
        // before a new stub is inflated into the same container; without it, layouts would stack
        // up.
        stopAnimations()
        mType = type
        // Because this when is used as an expression, it must cover every TipType.
        mTextView.setText(when (type) {
            HelpActivity.TipType.MANUAL_CONNECT -> R.string.manual_connect_message

            HelpActivity.TipType.AUTO_CONNECT -> R.string.auto_connect_message

            HelpActivity.TipType.PIN_OR_FINGERPRINT -> R.string.pin_fingerprint_message

            HelpActivity.TipType.BACKGROUND_ACCESS -> R.string.background_access_message

            HelpActivity.TipType.ACTIONS -> R.string.actions_message

            HelpActivity.TipType.SALTO -> R.string.salto_tip_text
        })

        // If the fragment has no activity, the title is left unchanged.
        activity?.setTitle(when (type) {
            HelpActivity.TipType.MANUAL_CONNECT -> R.string.manual_connect

            HelpActivity.TipType.AUTO_CONNECT -> R.string.auto_connect

            HelpActivity.TipType.PIN_OR_FINGERPRINT -> R.string.pin_fingerprint

            HelpActivity.TipType.BACKGROUND_ACCESS -> R.string.background_access

            HelpActivity.TipType.ACTIONS -> R.string.actions_label

            HelpActivity.TipType.SALTO -> R.string.salto
        })

        // Must come after mType is assigned, because startAnimations branches on it.
        startAnimations()
    }

    private fun startAnimations() {
        // context is null when the fragment is not attached.
        val context = this.context ?: throw FatalError("Cannot get context for HelpDetailsFragment")

        // PIN_OR_FINGERPRINT and BACKGROUND_ACCESS only set a static image; the image view is
        // visible because stopAnimations just reset it. The else branch handles a null mType.
        when (mType) {
            HelpActivity.TipType.MANUAL_CONNECT ->
                performManualConnectAnimation(context, mView, mAnimatorSet, mStubView)

            HelpActivity.TipType.AUTO_CONNECT ->
                performAutoConnectAnimation(context, mView, mAnimatorSet, mStubView)

            HelpActivity.TipType.PIN_OR_FINGERPRINT ->
                mImageView.setImageResource(R.drawable.pin_fingerprint)

            HelpActivity.TipType.BACKGROUND_ACCESS ->
                mImageView.setImageResource(R.drawable.background_access_andr)

            HelpActivity.TipType.ACTIONS ->
                performActionsAnimation(context, mView, mAnimatorSet, mStubView)

            HelpActivity.TipType.SALTO ->
                performSaltoAnimation(context, mView, mAnimatorSet, mStubView)

            else -> throw FatalError("TipType not set before calling startAnimations")
        }
    }

    private fun stopAnimations() {
        // The animated tips set the image view to GONE, so it is cleared and made visible again
        // here before the next tip.
        mImageView.setImageDrawable(null)
        mImageView.visibility = View.VISIBLE

        mAnimatorSet.value?.let {
            // Cancelling fires onAnimationCancel and then onAnimationEnd, so the repeating
            // listener sets its flag and does not restart. Its listeners are removed only after
            // that.
            it.cancel()
            it.removeAllListeners()
            mAnimatorSet.value = null
        }

        (mStubView.value as? ViewGroup)?.let { unbindDrawables(it) }

        System.gc()
    }

    companion object {
        // Restarts the animation 5 seconds after it ends, unless it was cancelled
        fun createRepeatingAnimatorListener(): Animator.AnimatorListener {
            return object : Animator.AnimatorListener {
                /**
                 * Each call makes a new listener, so every set has its own flag.
                 */
                private var mCancelled = false

                override fun onAnimationStart(animator: Animator) {
                    // Cleared on every start, so a restarted run can repeat again.
                    mCancelled = false
                }

                override fun onAnimationEnd(animator: Animator) {
                    if (!mCancelled) {
                        // This replaces the set's first delay. For example, the actions set first
                        // waits 1000 ms, and every later run waits 5000 ms after the previous one
                        // ended.
                        animator.startDelay = 5000
                        animator.start()
                    }
                }

                override fun onAnimationCancel(animator: Animator) {
                    // On cancel, onAnimationEnd is still called afterwards; this flag keeps it
                    // from restarting the set.
                    mCancelled = true
                }

                override fun onAnimationRepeat(animator: Animator) {}
            }
        }

        // Detaches background drawables and removes all children of the view tree
        fun unbindDrawables(view: View) {
            // Clearing the callback means the drawable no longer holds a reference back to the
            // view.
            view.background?.let { background ->
                background.callback = null
            }

            (view as? ViewGroup)?.let { viewGroup ->
                for (i in 0 until viewGroup.childCount) {
                    // Recursion happens before removeAllViews so the children are reached while
                    // still attached.
                    unbindDrawables(viewGroup.getChildAt(i))
                }
                viewGroup.removeAllViews()
            }
        }

        /**
         * Timeline, measured from start(): the set waits 1000 ms, so the click indicator begins at
         * 1400 ms, the button at 1600, arm appear at 1800, disarm appear at 2600, arm press and
         * arm click at 4200, and disarm press at 4600.
         */
        private fun performActionsAnimation(context: Context, view: View, animatorSet: Ref<AnimatorSet?>,
                                            stubView: Ref<View?>) {

            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val container = view.findViewById<LinearLayout>(R.id.tip_stub_container)
            inflater.inflate(R.layout.stub_actions_tip, container)
            stubView.value = container

            // Hides the static image so the inflated stub takes its place.
            view.findViewById<ImageView>(R.id.tip_image_view).visibility = View.GONE

            val hand = container.findViewById<ImageView>(R.id.action_hand)
            val phone = container.findViewById<ImageView>(R.id.action_phone)
            val buttonPressed = container.findViewById<ImageView>(R.id.action_button_pressed)
            val clickIndicator = container.findViewById<ImageView>(R.id.action_click_indicator)
            val armAppear = container.findViewById<ImageView>(R.id.action_arm_appear)
            val disarmAppear = container.findViewById<ImageView>(R.id.action_disarm_appear)
            val armPress = container.findViewById<ImageView>(R.id.action_arm_press)
            val armClick = container.findViewById<ImageView>(R.id.action_arm_click)

            // These overlays begin invisible, and their show animators fade them in.
            buttonPressed.alpha = 0f
            armAppear.alpha = 0f
            clickIndicator.alpha = 0f
            disarmAppear.alpha = 0f
            armPress.alpha = 0f
            armClick.alpha = 0f

            // In the setType flow, stopAnimations has already nulled the value, so this only acts
            // if a set is still stored.
            animatorSet.value?.let { it.cancel() }

            val result = AnimatorSet()
            val handAnimator = AnimatorInflater.loadAnimator(context, R.animator.actions_right_hand) as AnimatorSet
            val phoneAnimator = AnimatorInflater.loadAnimator(context, R.animator.actions_phone_in) as AnimatorSet
            val clickIndicatorAnimator = AnimatorInflater.loadAnimator(context,
                R.animator.show_then_hide_fast) as AnimatorSet
            val buttonAppearAnimator = AnimatorInflater.loadAnimator(context,
                R.animator.show_then_hide_fast) as AnimatorSet
            val armAppearAnimator = AnimatorInflater.loadAnimator(context,
                R.animator.show_then_hide_slow) as AnimatorSet
            val disarmAppearAnimator = AnimatorInflater.loadAnimator(context,
                R.animator.show_then_hide_very_slow) as AnimatorSet
            val armPressAnimator = AnimatorInflater.loadAnimator(context, R.animator.show_then_hide) as AnimatorSet
            val disarmPressAnimator = AnimatorInflater.loadAnimator(context, R.animator.show_then_hide) as AnimatorSet
            val armClickAnimator = AnimatorInflater.loadAnimator(context, R.animator.show_then_hide_fast) as AnimatorSet
            handAnimator.setTarget(hand)
            phoneAnimator.setTarget(phone)
            clickIndicatorAnimator.setTarget(clickIndicator)
            buttonAppearAnimator.setTarget(buttonPressed)
            armAppearAnimator.setTarget(armAppear)
            disarmAppearAnimator.setTarget(disarmAppear)
            armPressAnimator.setTarget(armPress)
            armClickAnimator.setTarget(armClick)
            // disarmAppear has two animators: disarmAppearAnimator starts at 1600 ms and
            // disarmPressAnimator at 3600 ms within the set.
            disarmPressAnimator.setTarget(disarmAppear)

            clickIndicatorAnimator.startDelay = 400
            buttonAppearAnimator.startDelay = 600
            armAppearAnimator.startDelay = 800
            disarmAppearAnimator.startDelay = 1600
            armPressAnimator.startDelay = 3200
            armClickAnimator.startDelay = 3200
            disarmPressAnimator.startDelay = 3600

            // The listener is on the outer set only; the child delays replay on every restart.
            result.addListener(createRepeatingAnimatorListener())
            result.startDelay = 1000
            result.playTogether(handAnimator, phoneAnimator, buttonAppearAnimator, armAppearAnimator,
                disarmAppearAnimator, armPressAnimator, disarmPressAnimator, armClickAnimator, clickIndicatorAnimator)
            result.start()
            // Stored so stopAnimations can cancel this set later.
            animatorSet.value = result
        }

        /**
         * Timeline: after the 1000 ms set delay, the phone overlay shows at 1600 ms, the ble
         * overlay at 1800 and the led animator at 2100. The hand and door animators start at 1000.
         */
        fun performManualConnectAnimation(context: Context, view: View, animatorSet: Ref<AnimatorSet?>,
                                          stubView: Ref<View?>) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val container = view.findViewById<LinearLayout>(R.id.tip_stub_container)
            inflater.inflate(R.layout.stub_manual_connect_tip, container)
            stubView.value = container

            view.findViewById<ImageView>(R.id.tip_image_view)?.let { it.visibility = View.GONE }

            val hand = container.findViewById<ImageView>(R.id.manual_connect_hand)
            val door = container.findViewById<ImageView>(R.id.manual_connect_door)
            val phone = container.findViewById<ImageView>(R.id.manual_connect_phone)
            val ble = container.findViewById<ImageView>(R.id.manual_connect_ble)
            val led = container.findViewById<ImageView>(R.id.manual_connect_led)

            // phone and ble are overlays that start invisible until their show_then_hide animators
            // run.
            phone.alpha = 0f
            ble.alpha = 0f

            animatorSet.value?.let { it.cancel() }

            val result = AnimatorSet()
            val handAnimator = AnimatorInflater.loadAnimator(context, R.animator.manual_right_hand) as AnimatorSet
            val phoneAnimator = AnimatorInflater.loadAnimator(context, R.animator.manual_phone_in) as AnimatorSet
            val phoneBLEAnimator = AnimatorInflater.loadAnimator(context, R.animator.show_then_hide) as AnimatorSet
            val lockBLEAnimator = AnimatorInflater.loadAnimator(context, R.animator.show_then_hide) as AnimatorSet
            val doorOpenAnimator = AnimatorInflater.loadAnimator(context, R.animator.hide_then_show) as AnimatorSet
            handAnimator.setTarget(hand)
            // The manual_phone_in animator is targeted at the door view.
            phoneAnimator.setTarget(door)
            phoneBLEAnimator.setTarget(phone)
            lockBLEAnimator.setTarget(ble)
            doorOpenAnimator.setTarget(led)

            phoneBLEAnimator.startDelay = 600
            lockBLEAnimator.startDelay = 800
            doorOpenAnimator.startDelay = 1100

            result.addListener(createRepeatingAnimatorListener())
            result.playTogether(handAnimator, phoneAnimator, phoneBLEAnimator, lockBLEAnimator, doorOpenAnimator)
            // Set after playTogether but before start, so it still delays the first run.
            result.startDelay = 1000
            result.start()
            animatorSet.value = result
        }

        /**
         * Timeline: the phone rotates from 1000 ms, the signal shows at 1600 ms and the LED
         * animator starts at 2400 ms.
         */
        fun performAutoConnectAnimation(context: Context, view: View, animatorSet: Ref<AnimatorSet?>,
                                        stubView: Ref<View?>) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val container = view.findViewById<LinearLayout>(R.id.tip_stub_container)
            inflater.inflate(R.layout.stub_auto_connect_tip, container)
            stubView.value = container

            view.findViewById<ImageView>(R.id.tip_image_view)?.let { it.visibility = View.GONE }

            val phone = container.findViewById<ImageView>(R.id.auto_phone)
            val signal = container.findViewById<ImageView>(R.id.auto_signal)
            // The signal starts invisible until showSignalAnimator fades it in.
            signal.alpha = 0f
            val led = container.findViewById<ImageView>(R.id.auto_led)

            animatorSet.value?.let { it.cancel() }

            val result = AnimatorSet()
            val rotatePhoneAnimator = AnimatorInflater.loadAnimator(context, R.animator.auto_rotate_phone) as AnimatorSet
            val showSignalAnimator = AnimatorInflater.loadAnimator(context, R.animator.show_then_hide) as AnimatorSet
            val unlockLEDAnimator = AnimatorInflater.loadAnimator(context, R.animator.hide_then_show) as AnimatorSet
            rotatePhoneAnimator.setTarget(phone)
            showSignalAnimator.setTarget(signal)
            unlockLEDAnimator.setTarget(led)

            showSignalAnimator.startDelay = 600
            unlockLEDAnimator.startDelay = 1400

            result.addListener(createRepeatingAnimatorListener())
            result.startDelay = 1000
            result.playTogether(rotatePhoneAnimator, showSignalAnimator, unlockLEDAnimator)
            result.start()
            animatorSet.value = result
        }

        /**
         * Only two animators run here, both with no delay of their own.
         */
        fun performSaltoAnimation(context: Context, view: View, animatorSet: Ref<AnimatorSet?>,
                                  stubView: Ref<View?>) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val container = view.findViewById<LinearLayout>(R.id.tip_stub_container)
            inflater.inflate(R.layout.stub_salto_tip, container)
            stubView.value = container

            view.findViewById<ImageView>(R.id.tip_image_view).visibility = View.GONE

            val hand = container.findViewById<ImageView>(R.id.salto_tip_hand)
            val phone =  container.findViewById<ImageView>(R.id.salto_tip_phone)

            animatorSet.value?.let { it.cancel() }

            val result = AnimatorSet()
            val handAnimator = AnimatorInflater.loadAnimator(context, R.animator.salto_hand) as AnimatorSet
            val phoneAnimator = AnimatorInflater.loadAnimator(context, R.animator.salto_phone_tip) as AnimatorSet
            handAnimator.setTarget(hand)
            phoneAnimator.setTarget(phone)

            result.addListener(createRepeatingAnimatorListener())
            result.playTogether(handAnimator, phoneAnimator)
            // The first run starts at once; later runs still wait 5000 ms, because the listener
            // overwrites this delay.
            result.startDelay = 0
            result.start()
            animatorSet.value = result
        }
    }
}
