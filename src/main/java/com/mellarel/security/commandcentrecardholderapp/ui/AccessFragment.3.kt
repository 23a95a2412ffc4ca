package com.mellarel.security.commandcentrecardholderapp.ui

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.RecyclerViewTableAdapter
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator
import com.mellarel.security.commandcentrecardholderapp.model.Preferences
import com.mellarel.security.mobileaccess.AutomaticAccessListener
import com.mellarel.security.mobileaccess.MobileAccess
import com.mellarel.security.mobileaccess.ReaderUpdateListener
import com.mellarel.security.mobileaccess.SaltoAccessListener
import com.mellarel.security.mobileaccess.SaltoUpdateListener
import com.mellarel.security.mobileaccess.SdkFeatureStateListener
import com.mellarel.security.mobileaccess.SdkStateListener
import rx.subjects.BehaviorSubject

class AccessFragment : TabBarFragment(), RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface, SdkStateListener, ReaderUpdateListener,
    AutomaticAccessListener, SaltoUpdateListener, SaltoAccessListener, SdkFeatureStateListener {

    lateinit var mActivity: MainActivity

    private val mMobileAccessSdk: MobileAccess = ServiceLocator.sharedLocator.mobileAccess

    /**
     * Starts at false so a new subscriber gets a value at once, before any connecting state is
     * bound.
     */
    private val mConnectingStateChanges: BehaviorSubject<Boolean> = BehaviorSubject.create(false)

    private var mInitialised = false

    private val mPreferences: Preferences = mServiceLocator.preferences

    private lateinit var mLogicalState: LogicalState
    private lateinit var mViewState: ViewState

    private lateinit var mView: RelativeLayout
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mTableAdapter: RecyclerViewTableAdapter

    private lateinit var mFeedbackContainer: RelativeLayout
    private lateinit var mSaltoChangeSiteButton: Button

    private lateinit var mSaltoLabel: TextView

    private lateinit var mSaltoSiteLabel: TextView

    private lateinit var mSaltoView: ConstraintLayout
    private var mTipView: View? = null

    override fun onStart() {
        super.onStart()
        // onStart runs each time the fragment starts again; the flag makes each SDK listener
        // register only once per fragment instance.
        if (!mInitialised) {
            mMobileAccessSdk.addSdkStateListener(this)
            mMobileAccessSdk.addSdkFeatureStateListener(this)
            mMobileAccessSdk.addAutomaticAccessListener(this)
            mMobileAccessSdk.addReaderUpdateListener(this)
            mMobileAccessSdk.addSaltoUpdateListener(this)
            mInitialised = true
        }
    }

    private fun bindSaltoKeyView(old: ViewState, state: ViewState, forceUpdate: Boolean) {
        // Skips rebinding when none of the Salto fields changed; forceUpdate bypasses this for a
        // full redraw.
        if (!forceUpdate
            && old.saltoViewState == state.saltoViewState
            && old.activeSaltoKey == state.activeSaltoKey
            && old.saltoKeys == state.saltoKeys
            && old.activeKeyExpired == state.activeKeyExpired
        ) {
            return
        }

        when {
            // The error case wins over SHOWN and is checked first; the site label may be empty
            // when no key is active.
            state.saltoViewState == SaltoViewState.SHOWN_WITH_ERROR -> {
                mSaltoView.visibility = View.VISIBLE
                mSaltoLabel.text = getString(R.string.salto_not_shown_error)
                mSaltoSiteLabel.text = state.activeSaltoKey?.name
                mSaltoChangeSiteButton.visibility = View.GONE
            }
            (state.saltoViewState == SaltoViewState.SHOWN) && (state.activeSaltoKey != null) -> {
                if (state.activeKeyExpired) {
                    mSaltoLabel.text = mView.context.getString(R.string.key_expired)
                } else {
                    mSaltoLabel.text = mView.context.getString(R.string.open_salto_door)
                }

                mSaltoView.visibility = View.VISIBLE
                mSaltoSiteLabel.text = state.activeSaltoKey.name
                // Changing site only makes sense with more than one key to choose from.
                mSaltoChangeSiteButton.visibility = if (state.saltoKeys.size > 1) View.VISIBLE else View.GONE
            }

            else -> {
                // Also covers SHOWN with no active key, which hides the view rather than showing
                // an empty site.
                mSaltoView.visibility = View.GONE
            }
        }
    }

    private fun bindScanning(old: LogicalState, state: LogicalState, forceUpdate: Boolean) {
        // The SDK is only told to change scanning when the desired value changes or a full rebind
        // is forced.
        if (forceUpdate || old.shouldBeScanning != state.shouldBeScanning) {
            mMobileAccessSdk.setScanning(state.shouldBeScanning)
        }
    }

    private fun bindConnectingStateChanges(old: LogicalState, state: LogicalState, forceUpdate: Boolean) {
        if (forceUpdate || old.isConnecting != state.isConnecting) {
            mConnectingStateChanges.onNext(state.isConnecting)
        }
    }

    private fun bindBackgroundNfcTip(old: ViewState, state: ViewState, forceUpdate: Boolean) {
        if (!forceUpdate && old.backgroundHintTipVisible == state.backgroundHintTipVisible) {
            return
        }
        // Without a context the dimension cannot be resolved, so nothing is changed.
        val context = context ?: return
        val layout = mView.findViewById<LinearLayout>(R.id.salto_view_wrapper)

        // Any previous tip is removed first, so repeated binds never stack several tips in the
        // layout.
        mTipView?.let {
            mView.removeView(it)
            mTipView = null
        }

        if (state.backgroundHintTipVisible) {

            // Inflate tip
            val inflater = LayoutInflater.from(mActivity)
            val tipView = inflater.inflate(R.layout.view_background_scanning_tip, mView, false)

            val padding = context.resources.getDimensionPixelSize(R.dimen.tiny_padding)

            // Place the tip above the Salto view, spanning the parent's width.
            val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            params.addRule(RelativeLayout.ALIGN_PARENT_START)
            // RelativeLayout only honours ABOVE for a sibling, so salto_view_wrapper must be a
            // direct child of mView.
            params.addRule(RelativeLayout.ABOVE, layout.id)
            params.addRule(RelativeLayout.ALIGN_PARENT_END)
            params.setMargins(padding, 0, padding, padding)

            mView.addView(tipView, params)

            val button = tipView.findViewById<ImageButton>(R.id.xButton)

            mTipView = tipView

            button.setOnClickListener {
                // The dismissal is saved to preferences and applied to the logical state, so the
                // tip disappears now and stays hidden next time.
                mPreferences.backgroundScanningTipDismissed = true
                setLogicalState(
                    mLogicalState.copy(
                        backgroundScanningTipDismissed = true
                    )
                )
            }
        }
    }

    private fun bindRecyclerView(old: ViewState, state: ViewState, forceUpdate: Boolean) {
        if (!forceUpdate && old.recyclerViewVisible == state.recyclerViewVisible) {
            return
        }
        if (state.recyclerViewVisible) {
            mRecyclerView.visibility = View.VISIBLE
        } else {
            mRecyclerView.visibility = View.GONE
        }
    }

    private fun bindScanningDisabledFeedback(old: ViewState, state: ViewState, forceUpdate: Boolean) {
        if (!forceUpdate && old.scanningDisabledFeedbackVisible == state.scanningDisabledFeedbackVisible) {
            return
        }

        if (state.scanningDisabledFeedbackVisible) {
            mActivity.setHomeIndicator(R.drawable.ic_refresh_devices_orange)
            // The feedback view is added 100 ms later, so the callback rechecks the current
            // mViewState and does nothing if the feedback was hidden in the meantime.
            Handler(Looper.getMainLooper()).postDelayed({
                if (!mViewState.scanningDisabledFeedbackVisible) {
                    return@postDelayed
                }
                val layoutInflater = mActivity.layoutInflater
                layoutInflater.inflate(R.layout.view_scanning_disabled, mFeedbackContainer)
                mFeedbackContainer.visibility = View.VISIBLE
                mFeedbackContainer.findViewById<LinearLayout>(R.id.scanningDisabledContainer).setOnClickListener {
                    // Reads the logical state at click time, not at bind time, so each tap toggles
                    // from the current value; the preference and the state get the same new value.
                    val logicalState = mLogicalState
                    mPreferences.shouldBeScanning = !logicalState.shouldBeScanning
                    setLogicalState(
                        logicalState.copy(
                            shouldBeScanning = !logicalState.shouldBeScanning
                        )
                    )
                }
            }, 100)
        } else {
            mActivity.setHomeIndicator(R.drawable.ic_stop_scan)
            // Removal and hiding only happen when the feedback view exists, so hiding before the
            // delayed inflate ran changes nothing here.
            mFeedbackContainer.findViewById<View>(R.id.scanningDisabledContainer)?.let {
                mFeedbackContainer.removeView(it)
                mFeedbackContainer.visibility = View.GONE
            }
        }
    }

    private fun bindPermissionMessages(old: ViewState, state: ViewState, forceUpdate: Boolean) {
        if (!forceUpdate && old.missingServicesPermissions == state.missingServicesPermissions) {
            return
        }
        // Permission messages are rows of the table, so the whole adapter is refreshed when they
        // change.
        mTableAdapter.notifyDataSetChanged()
    }

    private fun bindUserMessage(old: ViewState, state: ViewState, forceUpdate: Boolean) {
        if (!forceUpdate && old.userMessage == state.userMessage) {
            return
        }
        if (state.userMessage != null) {
            Handler(Looper.getMainLooper()).postDelayed({
                // The fragment may have detached during the delay; without a context the string
                // cannot be resolved.
                val context = context ?: return@postDelayed
                // Rechecks the live view state after the 100 ms delay so a message cleared in the
                // meantime is never shown.
                if (mViewState.userMessage == null) {
                    return@postDelayed
                }
                val layoutInflater = mActivity.layoutInflater
                layoutInflater.inflate(R.layout.view_user_feedback, mFeedbackContainer)
                mFeedbackContainer.visibility = View.VISIBLE
                mFeedbackContainer.findViewById<TextView>(R.id.feedbackTextView).text = context.getString(state.userMessage)
            }, 100)
        } else {
            mFeedbackContainer.findViewById<View>(R.id.userFeedbackContainer)?.let {
                mFeedbackContainer.removeView(it)
                mFeedbackContainer.visibility = View.GONE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Automatic access stays off while the actions dialog is showing.
        if (!isActionsDialogShowing()) {
            mMobileAccessSdk.setAutomaticAccessEnabled(true)
        }
        loadPreferencesForLogicalState()
    }
}
