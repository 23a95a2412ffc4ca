/*
 * Shows the user's digital IDs as a one-section list and, when there is one, a single TOTP code
 * with a countdown ring, inside a tab. The fragment listens to the shared MobileAccess in three
 * roles: digital ID and feature-state listeners from onCreateView until onDetach, and the TOTP
 * listener only between onResume and onPause. Digital ID updates are merged into mDigitalIds,
 * which the table adapter reads back through the row-count and view-holder callbacks. Errors
 * become banners, and each banner handle is stored with its error in mUpdateErrors so the
 * cloud-connection banner can be dismissed when that state clears.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mellarel.security.commandcentrecardholderapp.AndroidMainThreadScheduler
import com.mellarel.security.commandcentrecardholderapp.IndexPath
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.RecyclerViewTableAdapter2
import com.mellarel.security.commandcentrecardholderapp.RecyclerViewTableAdapter2.RecyclerViewTableAdapterInterface
import com.mellarel.security.commandcentrecardholderapp.RecyclerViewTableAdapter2.ViewHolderMetadata
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator
import com.mellarel.security.commandcentrecardholderapp.ui.PrioritisedBannerController.MessageHandle
import com.mellarel.security.mobileaccess.DigitalId
import com.mellarel.security.mobileaccess.DigitalIdError
import com.mellarel.security.mobileaccess.DigitalIdListener
import com.mellarel.security.mobileaccess.MobileAccess
import com.mellarel.security.mobileaccess.SdkFeatureState
import com.mellarel.security.mobileaccess.SdkFeatureStateListener
import com.mellarel.security.mobileaccess.TotpCode
import com.mellarel.security.mobileaccess.TotpUpdateListener
import com.google.android.material.progressindicator.CircularProgressIndicator

import java.util.Date
import java.util.concurrent.TimeUnit

import org.slf4j.LoggerFactory

import rx.Observable

class DigitalIdFragment : TabBarFragment(),
    RecyclerViewTableAdapterInterface,
    DigitalIdListener,
    TotpUpdateListener,
    SdkFeatureStateListener {

    override val nameId = R.string.digital_id_tab_title

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: RecyclerViewTableAdapter2
    /**
     * Backing list for the adapter. Known IDs are replaced in place and unseen ones are inserted
     * at the front. As a field, it outlives the fragment's view.
     */
    private val mDigitalIds = mutableListOf<DigitalId>()
    private lateinit var mNoDigitalIdView: View
    private lateinit var mLastUpdatedTextView: TextView
    /**
     * Sync time from the most recent digital ID update; while it is null the label keeps its
     * previous text.
     */
    private var mLastUpdatedTime: Date? = null
    private lateinit var mBannerController: PrioritisedBannerController
    private lateinit var mTotpCodeView: LinearLayout
    private lateinit var mFacilityName: TextView
    private lateinit var mTotpCodeTextView: TextView
    private lateinit var mProgressIndicator: CircularProgressIndicator

    private lateinit var mMobileAccess: MobileAccess
    /**
     * Entries from onFeatureError are only ever added here; onFeatureStatesChanged removes and
     * dismisses a cloud-connection entry.
     */
    private val mUpdateErrors = ArrayList<Pair<DigitalIdError, MessageHandle>>()
    private val mPreferences = ServiceLocator.sharedLocator.preferences

    /**
     * Removes all three listeners, including the TOTP one that onPause already removes.
     */
    override fun onDetach() {
        super.onDetach()
        mMobileAccess.removeDigitalIdListener(this)
        mMobileAccess.removeTotpUpdateListener(this)
        mMobileAccess.removeSdkFeatureStateListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_digital_id, container, false)
        mNoDigitalIdView = view.findViewById(R.id.no_digital_id_view)
        mLastUpdatedTextView = view.findViewById(R.id.digital_id_last_updated_text)
        mRecyclerView = view.findViewById(R.id.digital_id_list)
        // The adapter pulls its sections, rows and view holders from this fragment through
        // RecyclerViewTableAdapterInterface.
        mAdapter = RecyclerViewTableAdapter2(mRecyclerView, this)
        mRecyclerView.adapter = mAdapter

        mBannerController = PrioritisedBannerController(view.findViewById(R.id.simple_banner_root_digital_id))
        mTotpCodeView = view.findViewById(R.id.totp_code_view_wrapper)
        mFacilityName = view.findViewById(R.id.code_facility_name)
        mTotpCodeTextView = view.findViewById(R.id.code_value)
        mProgressIndicator = view.findViewById(R.id.code_progress_indicator)
        // Gives the indicator 1000 steps of resolution for the countdown animation started in
        // onTotpCodesUpdated.
        mProgressIndicator.max = 1000
        mMobileAccess = ServiceLocator.sharedLocator.mobileAccess
        // Registered here rather than in onResume, so ID updates and errors keep arriving while
        // the fragment is paused.
        mMobileAccess.addDigitalIdListener(this)
        mMobileAccess.addSdkFeatureStateListener(this)

        val fillView: View = view.findViewById(R.id.digital_id_active_indicator_fill)
        // With a single value, the animator fades the fill from its current alpha to 0. REVERSE
        // with INFINITE repeats then fades it back, making a steady one-second linear pulse.
        val propertyValuesHolder = PropertyValuesHolder.ofFloat(View.ALPHA, 0.0f)
        val anim = ObjectAnimator.ofPropertyValuesHolder(fillView, propertyValuesHolder)
        anim.interpolator = LinearInterpolator()
        anim.duration = DateUtils.SECOND_IN_MILLIS
        anim.repeatMode = ObjectAnimator.REVERSE
        anim.repeatCount = ObjectAnimator.INFINITE
        anim.start()

        mTotpCodeView.setOnClickListener {
            startActivity(Intent(requireContext(), MfaAuthenticatorActivity::class.java))
        }

        // Sets the empty-state overlay from whatever mDigitalIds already holds, since the list
        // survives view recreation.
        updateViewOverlay()
        return view
    }

    override fun onResume() {
        super.onResume()
        // TOTP updates drive a visible countdown, so they are received only while the fragment is
        // resumed.
        mMobileAccess.addTotpUpdateListener(this)
    }

    override fun onPause() {
        super.onPause()
        mMobileAccess.removeTotpUpdateListener(this)
    }

    // Two digital ids match when both their id bytes and credential id are equal
    private fun DigitalId.matchDigitalId() = { b: DigitalId ->
        this.id contentEquals b.id && this.credentialId == b.credentialId
    }

    /**
     * Merges a batch into mDigitalIds. For example, with [A, B], added [B', C] and removed [A], B'
     * replaces B, giving [A, B']. Then C goes to the front, giving [C, A, B']. Removing A leaves
     * [C, B']. A removal for an ID not in the list is only logged.
     */
    override fun onDigitalIdUpdated(
        addedOrUpdatedDigitalIds: List<DigitalId>,
        removedDigitalIds: List<DigitalId>,
        lastUpdateTime: Date?
    ) {
        mLastUpdatedTime = lastUpdateTime
        // A null time leaves the label unchanged and the list is still merged.
        updateLastUpdatedTime()

        addedOrUpdatedDigitalIds.forEach {
            val index = mDigitalIds.indexOfFirst(it.matchDigitalId())
            if (index >= 0) {
                mDigitalIds[index] = it
            } else {
                // Each new ID goes to index 0, so several new IDs in one batch end up in reverse
                // order. For example, added [C, D] gives [D, C, ...].
                mDigitalIds.add(0, it)
            }
        }
        removedDigitalIds.forEach {
            val index = mDigitalIds.indexOfFirst(it.matchDigitalId())
            if (index >= 0) {
                mDigitalIds.removeAt(index)
            } else {
                LOG.debug("Remove received for a missing digital id ${it.id}")
            }
        }

        // Row positions of the changes aren't tracked, so every row is rebound.
        this.mRecyclerView.adapter?.notifyDataSetChanged()
        updateViewOverlay()
    }

    /**
     * Acts only on transitions. A banner is pushed when the cloud error appears and no cloud entry
     * exists, and the first cloud entry is dismissed when the error clears. An unchanged state
     * does nothing.
     */
    override fun onFeatureStatesChanged(featureStates: Collection<SdkFeatureState>) {
        val hasCloudError = featureStates.contains(SdkFeatureState.ERROR_CLOUD_CONNECTION_FAILED)
        val existingErrorIndex = mUpdateErrors.indexOfFirst { it.first is DigitalIdError.CloudConnectionError }
        when {
            !hasCloudError && existingErrorIndex != -1 -> {
                // removeAt returns the stored pair, so the list entry and its banner go together.
                mUpdateErrors.removeAt(existingErrorIndex).second.dismiss()
            }
            hasCloudError && existingErrorIndex == -1 -> {
                val error = DigitalIdError.CloudConnectionError()
                val handle = mBannerController.pushContent(mapToBannerMessage(error))
                mUpdateErrors.add(Pair(error, handle))
            }
        }
    }

    /**
     * Each DigitalIdError pushes a new banner with no check for duplicates; other Error types are
     * ignored.
     */
    override fun onFeatureError(error: Error) {
        if (error is DigitalIdError) {
            LOG.error("Digital ID update error", error)
            val handle = mBannerController.pushContent(mapToBannerMessage(error))
            mUpdateErrors.add(Pair(error, handle))
        }
    }

    /**
     * Rows have no tap action.
     */
    override fun didSelectRowAtIndexPath(holder: RecyclerView.ViewHolder, indexPath: IndexPath) {}

    override fun numberOfSections(): Int {
        return 1
    }

    override fun numberOfRowsInSection(section: Int): Int {
        return mDigitalIds.size
    }

    /**
     * The binder ignores its position arguments and reads the row captured from this call's
     * indexPath.
     */
    override fun viewHolderForRowAtIndexPath(indexPath: IndexPath): ViewHolderMetadata<*> {
        return ViewHolderMetadata(
                "digitalId",
                {
                    val view = LayoutInflater.from(it.context).inflate(R.layout.digital_id_card_pager, it, false)
                    DigitalIdViewHolder(view, requireContext())
                },
                { _, viewHolder: DigitalIdViewHolder, _ ->
                    viewHolder.setDigitalId(mDigitalIds[indexPath.row])
                }
        )
    }

    /**
     * Returns null when the fragment has no context. A cloud-connection error gets a critical
     * banner with a retry action. Any other error is logged and gets a high-priority banner whose
     * action only dismisses it.
     */
    private fun mapToBannerMessage(error: DigitalIdError): PrioritisedBannerMessage? {
        val ctx = context ?: return null
        return if (error is DigitalIdError.CloudConnectionError) {
            PrioritisedBannerMessage(
                    MessagePriority.CRITICAL,
                    ctx.getString(R.string.error_cloud_connection_error),
                    ctx.getString(R.string.retry)
            ).also {
                it.setOnActionClickListener { banner ->
                    banner.showLoadingIndicator(true)
                    // Retry shows the spinner and starts a credential sync. When the sync callback
                    // runs, the spinner is hidden 250 ms later on the main thread.
                    mMobileAccess.syncCredentialItemUpdates {
                        Observable.timer(250, TimeUnit.MILLISECONDS, AndroidMainThreadScheduler.instance())
                            .subscribe {
                                banner.showLoadingIndicator(false)
                            }
                    }
                }
            }
        } else {
            LOG.error("Unexpected error", error)
            PrioritisedBannerMessage(
                    MessagePriority.HIGH,
                    ctx.getString(R.string.unexpected_error),
                    ctx.getString(R.string.dismiss)
            ).also {
                it.setOnActionClickListener { banner -> banner.dismiss() }
            }
        }
    }

    private fun updateLastUpdatedTime() {
        val time = mLastUpdatedTime
        if (time == null) {
            LOG.info("No Digital ID lastUpdatedTime")
            return
        }

        // Times within the last week read as a relative day plus clock time, and older ones as a
        // date.
        val formattedTime = DateUtils.getRelativeDateTimeString(context, time.time, DateUtils.DAY_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0)
        mLastUpdatedTextView.text = getString(R.string.digital_id_last_updated_time, formattedTime)
    }

    private fun updateViewOverlay() {
        // The overlay shows only when there are no digital IDs.
        mNoDigitalIdView.visibility = if (mDigitalIds.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Picks the code to show. If no favourite is stored, or this batch lacks it, the first code's
     * credential id becomes the stored favourite. An empty batch stores null, and then the code
     * view is hidden.
     */
    override fun onTotpCodesUpdated(addedOrUpdatedTotpCodes: List<TotpCode>, removedTotpCodeIds: List<String>) {
        if (mPreferences.favouriteTotpCredentialId == null ||
                addedOrUpdatedTotpCodes.none { it.credentialId == mPreferences.favouriteTotpCredentialId }) {
            mPreferences.favouriteTotpCredentialId = addedOrUpdatedTotpCodes.firstOrNull()?.credentialId
        }
        val targetTotp = addedOrUpdatedTotpCodes.firstOrNull { it.credentialId == mPreferences.favouriteTotpCredentialId }
        if (targetTotp !== null) {
            mTotpCodeView.visibility = View.VISIBLE
            mFacilityName.text = targetTotp.facilityName
            // A six-digit code is split for reading, so "123456" shows as "123 456"; other lengths
            // are shown unchanged.
            mTotpCodeTextView.text = when (targetTotp.totpCode.length) {
                6 -> StringBuilder(targetTotp.totpCode).apply {
                    insert(3, ' ')
                }
                else -> targetTotp.totpCode
            }
            // For example, a period from 0 to 30000 ms read at 12000 ms gives duration 30000,
            // elapsed 12000, remaining 18000 and proportion 0.4.
            val timePeriodDuration = targetTotp.timePeriodEnd - targetTotp.timePeriodStart
            val timePeriodElapsed = System.currentTimeMillis() - targetTotp.timePeriodStart
            val timePeriodTimeRemaining = timePeriodDuration - timePeriodElapsed
            val progressProportionElapsed = timePeriodElapsed / timePeriodDuration.toDouble()

            // An expired period starts no animation and leaves the ring as it was.
            if (timePeriodTimeRemaining > 0) {
                // with() brings MfaAuthenticatorActivity's companion into scope, so its
                // progressAnimation extension can be called on the indicator.
                with(MfaAuthenticatorActivity) { mProgressIndicator.progressAnimation(timePeriodTimeRemaining, progressProportionElapsed) }
            }
        } else {
            mTotpCodeView.visibility = View.GONE
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(DigitalIdFragment::class.java)
    }
}
