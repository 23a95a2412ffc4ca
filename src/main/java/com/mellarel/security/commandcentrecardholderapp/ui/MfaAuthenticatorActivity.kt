package com.mellarel.security.commandcentrecardholderapp.ui

import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mellarel.security.commandcentrecardholderapp.AndroidMainThreadScheduler
import com.mellarel.security.commandcentrecardholderapp.FatalError
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.RecyclerViewTableAdapter
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator
import com.mellarel.security.commandcentrecardholderapp.model.Preferences
import com.mellarel.security.mobileaccess.MobileAccess
import com.mellarel.security.mobileaccess.SdkFeatureState
import com.mellarel.security.mobileaccess.SdkFeatureStateListener
import com.mellarel.security.mobileaccess.TotpCode
import com.mellarel.security.mobileaccess.TotpError
import com.mellarel.security.mobileaccess.TotpUpdateListener
import com.google.android.material.progressindicator.CircularProgressIndicator

import java.util.Date
import java.util.concurrent.TimeUnit

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import rx.Observable

/**
 * Activity where we show all the MFA credentials and manage some of the user's
 * preferences (ie. Favourites)
 */
class MfaAuthenticatorActivity : CenterTitleActivity(),
    RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface,
    TotpUpdateListener,
    SdkFeatureStateListener {

    private lateinit var mMobileAccess: MobileAccess
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: RecyclerViewTableAdapter
    private lateinit var mBannerController: PrioritisedBannerController
    private lateinit var mEmptyView: TextView
    
    private val mPreferences: Preferences = ServiceLocator.sharedLocator.preferences
    private val mUpdateErrors = ArrayList<Pair<TotpError, PrioritisedBannerController.MessageHandle>>()

    /**
     * A list of all our TOTP codes, ordered alphabetically and with the latest update applied
     */
    private var mTotpCodes: List<TotpCode> = ArrayList()

    /**
     * Cached copy of our favourite totp code credential id.
     */
    private var mFavouriteCodeId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mfa_authenticator)

        mRecyclerView = findViewById(R.id.totp_code_recycler_view)
        mAdapter = RecyclerViewTableAdapter(mRecyclerView, this)
        mRecyclerView.adapter = mAdapter

        mEmptyView = findViewById(R.id.authenticator_empty_view)

        mBannerController =
            PrioritisedBannerController(findViewById(R.id.simple_banner_root_authenticator))
        mMobileAccess = ServiceLocator.sharedLocator.mobileAccess
        mMobileAccess.addTotpUpdateListener(this)
        mMobileAccess.addSdkFeatureStateListener(this)

        // The favourite id is read once here. After that, this activity keeps the cache and the
        // preference in step itself.
        mFavouriteCodeId = mPreferences.favouriteTotpCredentialId
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both listeners are removed so the SDK stops calling back into a destroyed activity and
        // its views.
        mMobileAccess.removeTotpUpdateListener(this)
        mMobileAccess.removeSdkFeatureStateListener(this)
    }

    // --------------------------------------------------------------------------------------------
    // Totp Updates
    // --------------------------------------------------------------------------------------------

    override fun onTotpCodesUpdated(
        addedOrUpdatedTotpCodes: List<TotpCode>,
        removedTotpCodeIds: List<String>
    ) {
        // copy original list to an array to mutate it and then flush results back into the class instance
        val ourTotpCodes = mTotpCodes.toMutableList()

        LOG.debug("onTotpCodesUpdated at {}", Date())

        addedOrUpdatedTotpCodes.forEach { totpCode ->
            LOG.debug(
                "totpCode updated: cid={} fac={}, exp={}",
                totpCode.credentialId,
                totpCode.facilityName,
                totpCode.timePeriodEnd
            )
            val currentIdx = ourTotpCodes.indexOfFirst { it.credentialId == totpCode.credentialId }

            // We currently show this TOTP code in our list.
            if (currentIdx >= 0) {
                // Update total code list with new data
                val currentValue = ourTotpCodes[currentIdx]
                ourTotpCodes[currentIdx] = totpCode

                // Only a change of timePeriodStart causes a row redraw. Changes to other fields
                // are stored but only show up the next time the row is bound.
                if (currentValue.timePeriodStart == totpCode.timePeriodStart) {
                    // this was something other than a code refresh (potentially a facility re-name)
                    // We don't have to redraw anything to make that update
                } else {
                    // This was a new code refresh
                    // Just force update this index by reloading it
                    mRecyclerView.adapter?.notifyItemChanged(currentIdx)
                }
            }
            // This is a new totp code we haven't seen before. Add it to our list at the correct location
            else {
                // This keeps the list sorted by facilityName. The comparison is strict, so a new
                // code goes after any existing codes with the same name. For example, with
                // existing ["A", "C"], "B" goes in at 1 and "D" finds no match.
                var idxToInsert = -1
                var idx = 0
                for (existingTotpCode in ourTotpCodes) {
                    // If the item is alphabetically after the new totp code we insert the new totp code here
                    if (existingTotpCode.facilityName > totpCode.facilityName) {
                        idxToInsert = idx
                        break
                    }
                    idx += 1
                }

                // Insert at the end of our list if no index was found above
                if (idxToInsert < 0) {
                    // No existing name sorted after the new one, so append. This also covers an
                    // empty list, where the index becomes 0.
                    idxToInsert = ourTotpCodes.size
                }

                ourTotpCodes.add(idxToInsert, totpCode)
                // Notify right after each insert so later adapter positions in this same callback
                // line up with the list as it now stands.
                mRecyclerView.adapter?.notifyItemInserted(idxToInsert)
            }
        }

        var updateFavourite = false
        removedTotpCodeIds.forEach { credentialId ->
            // Check if we do have to drop credentials stored in our array
            val idxToRemove = ourTotpCodes.indexOfFirst { it.credentialId == credentialId }

            if (idxToRemove >= 0) {
                ourTotpCodes.removeAt(idxToRemove)
                mRecyclerView.adapter?.notifyItemRemoved(idxToRemove)
            } else {
                LOG.debug(
                    "Remove received for credential {}, we didn't have a totp code for that one.",
                    credentialId
                )
            }

            // Update user's favourite credential id if we removed all access to that totp code
            if (mPreferences.favouriteTotpCredentialId == credentialId) {
                updateFavourite = true
            }
        }

        // We've just removed our favourite credential
        // Update favourite totp code
        if (updateFavourite) {
            // The new favourite is the alphabetically first remaining code. It is null when the
            // list is now empty, and that null is written to preferences too.
            val newFavouriteId = ourTotpCodes.firstOrNull()?.credentialId
            // update our cached version and preferences
            mFavouriteCodeId = newFavouriteId
            mPreferences.favouriteTotpCredentialId = newFavouriteId

            // Reload the first row, which is now the favourite
            // (If we've ended up with any totp codes at all)
            if (mFavouriteCodeId != null) {
                // The first row is rebound so its favourite marker reflects the new id.
                mRecyclerView.adapter?.notifyItemChanged(0)
            }
        }

        // The favourite toggles show only beside another code, so all rows are rebound when the
        // list grows past one code or shrinks to one
        if ((mTotpCodes.size > 1) != (ourTotpCodes.size > 1)) {
            mRecyclerView.adapter?.notifyItemRangeChanged(0, ourTotpCodes.size)
        }

        // Replace our totp code list
        mTotpCodes = ourTotpCodes
        // INVISIBLE hides the empty message but keeps its layout space.
        mEmptyView.visibility = if (mTotpCodes.isEmpty()) View.VISIBLE else View.INVISIBLE
    }
    
    // --------------------------------------------------------------------------------------------
    // Feature States/Errors
    // --------------------------------------------------------------------------------------------

    override fun onFeatureStatesChanged(featureStates: Collection<SdkFeatureState>) {
        // Only ERROR_CLOUD_CONNECTION_FAILED is mapped to a banner here. Other feature states just
        // clear the cloud banner, if one is queued.
        val featureStateIsError = featureStates.contains(SdkFeatureState.ERROR_CLOUD_CONNECTION_FAILED)
        val currErrorMessage = mUpdateErrors.indexOfFirst { it.first is TotpError.CloudConnectionError }

        // Push a new cloudconnection error message if:
        // - the current feature state is an error
        // - an error message isn't already queued
        if (featureStateIsError && currErrorMessage == -1) {
            val error = TotpError.CloudConnectionError()
            val handle = mBannerController.pushContent(mapToBannerMessage(error))
            mUpdateErrors.add(error to handle)
        }

        // Clear cloud connection messages if:
        // - the current feature state is not error
        // - an error message is queued
        else if (!featureStateIsError && currErrorMessage != -1) {
            // removeAt returns the removed pair, so the banner is dismissed and its entry dropped
            // in one step.
            mUpdateErrors.removeAt(currErrorMessage).second.dismiss()
        }
    }

    override fun onFeatureError(error: Error) {
        if (error is TotpError) {
            LOG.error("TOTP Update Error", error)

            val handle = mBannerController.pushContent(mapToBannerMessage(error))
            // Each reported TotpError pushes its own banner and entry. Nothing here checks for an
            // identical error already shown.
            mUpdateErrors.add(error to handle)
        }
    }

    private fun mapToBannerMessage(error: TotpError): PrioritisedBannerMessage {
        if (error is TotpError.CloudConnectionError) {
            val msg = PrioritisedBannerMessage(
                MessagePriority.CRITICAL,
                getString(R.string.error_cloud_connection_error),
                getString(R.string.retry)
            )

            msg.setOnActionClickListener { banner ->
                banner.showLoadingIndicator(true)
                // The loading indicator stays on until the sync callback runs. It is then hidden
                // 250 ms later, on the main thread, so the spinner is visible briefly even on a
                // fast sync.
                mMobileAccess.syncCredentialItemUpdates {
                    Observable.timer(250, TimeUnit.MILLISECONDS, AndroidMainThreadScheduler.instance()).subscribe {
                        banner.showLoadingIndicator(false)
                    }
                }
            }

            return msg
        }

        // Any other TOTP error is shown as unexpected
        LOG.error("Unexpected error", error)
        return PrioritisedBannerMessage(
            MessagePriority.HIGH,
            getString(R.string.unexpected_error),
            getString(R.string.dismiss)
        ).apply {
            // For non-connection errors, the action button only dismisses the banner.
            setOnActionClickListener { it.dismiss() }
        }
    }

    // --------------------------------------------------------------------------------------------
    // Recycler View Adapter
    // --------------------------------------------------------------------------------------------

    override fun numberOfSectionsInRecyclerView(recyclerView: RecyclerView?): Int {
        // There is a single section, 0. This must match the section registered in
        // registerViewHolders.
        return 1
    }

    override fun registerViewHolders(
        recyclerView: RecyclerView?,
        adapter: RecyclerViewTableAdapter?
    ) {
        adapter?.registerViewHolderForSection(
            R.layout.viewholder_mfa_authenticator_code_row,
            ::MfaAuthenticatorRowViewHolder,
            0
        )
    }

    override fun bindViewHolderForRowAtIndexPath(
        recyclerView: RecyclerView?,
        rowViewHolder: RecyclerView.ViewHolder?,
        indexPath: RecyclerViewTableAdapter.IndexPath?
    ) {
        if (indexPath == null) {
            // A missing index path or an unexpected view holder type is treated as unrecoverable.
            throw FatalError("Unable to get index for totp row")
        }

        val row = rowViewHolder as? MfaAuthenticatorRowViewHolder
            ?: throw FatalError("Incorrect rowViewHolder")

        val totpCode = mTotpCodes[indexPath.row]

        // Bind view + data
        row.setFacilityName(totpCode.facilityName)

        row.setAuthenticatorCode(totpCode.totpCode)

        // The current time is passed with the period bounds so the row can work out how far
        // through the code's period it is.
        row.setTimeInfo(
            System.currentTimeMillis(),
            totpCode.timePeriodStart,
            totpCode.timePeriodEnd
        )

        row.setFavourite(totpCode.credentialId == mFavouriteCodeId)
        // The favourite toggle is hidden when there is one code or none, since there is nothing to
        // choose between.
        row.setFavouriteButtonVisibility(mTotpCodes.size > 1)
    }

    override fun numberOfRowsInSection(recyclerView: RecyclerView?, section: Int): Int {
        return mTotpCodes.size
    }

    override fun didSelectRowAtIndexPath(
        recyclerView: RecyclerView?,
        rowViewHolder: RecyclerView.ViewHolder?,
        indexPath: RecyclerViewTableAdapter.IndexPath?
    ) {
        if (indexPath == null) return

        // This must be looked up before mFavouriteCodeId changes below, or it would find the new
        // favourite instead.
        val previousFavouriteIdx = mTotpCodes.indexOfFirst { it.credentialId == mFavouriteCodeId }
        val updatedFavouriteTotpCode = mTotpCodes[indexPath.row]

        if (updatedFavouriteTotpCode.credentialId != mFavouriteCodeId) {
            // The preference and the cached id are updated together so later binds and removals
            // agree.
            mPreferences.favouriteTotpCredentialId = updatedFavouriteTotpCode.credentialId
            mFavouriteCodeId = updatedFavouriteTotpCode.credentialId

            // Update our previous favourite
            if (previousFavouriteIdx >= 0) {
                (recyclerView?.findViewHolderForAdapterPosition(previousFavouriteIdx) as? MfaAuthenticatorRowViewHolder)
                    ?.setFavourite(false)
            }

            // Update our new favourite
            (rowViewHolder as? MfaAuthenticatorRowViewHolder)?.setFavourite(true)
        }
    }

    // --------------------------------------------------------------------------------------------
    // Extensions/Statics
    // --------------------------------------------------------------------------------------------

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(MfaAuthenticatorActivity::class.java)

        fun CircularProgressIndicator.progressAnimation(duration: Long, progress: Double) {
            // A max of 1000 gives finer steps than the default. A progress of 0.25 starts the bar
            // at 250 and animates it to 1000 over duration.
            max = 1000

            val animator = ObjectAnimator.ofInt(
                this,
                "progress",
                (progress * 1000).toInt(),
                1000
            ).setDuration(duration)

            // Use linear interpolation for time animation
            animator.interpolator = LinearInterpolator()
            // Auto-cancel stops any earlier progress animator on this indicator, so restarting
            // does not leave two animators fighting.
            animator.setAutoCancel(true)
            animator.start()
        }
    }
}
