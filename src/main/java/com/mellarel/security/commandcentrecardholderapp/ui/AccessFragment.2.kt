package com.mellarel.security.commandcentrecardholderapp.ui

import android.animation.Animator
import android.animation.AnimatorInflater
import android.os.Build
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout

import com.mellarel.security.commandcentrecardholderapp.AndroidMainThreadScheduler
import com.mellarel.security.commandcentrecardholderapp.FatalError
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.RecyclerViewTableAdapter
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator
import com.mellarel.security.commandcentrecardholderapp.model.Preferences
import com.mellarel.security.commandcentrecardholderapp.model.SaltoServerPreference
import com.mellarel.security.mobileaccess.AutomaticAccessListener
import com.mellarel.security.mobileaccess.BluetoothScanMode
import com.mellarel.security.mobileaccess.MobileAccess
import com.mellarel.security.mobileaccess.ReaderAttributes
import com.mellarel.security.mobileaccess.ReaderUpdateListener
import com.mellarel.security.mobileaccess.SaltoAccessDecision
import com.mellarel.security.mobileaccess.SaltoAccessListener
import com.mellarel.security.mobileaccess.SaltoAccessResult
import com.mellarel.security.mobileaccess.SaltoError
import com.mellarel.security.mobileaccess.SaltoKeyIdentifier
import com.mellarel.security.mobileaccess.SaltoUpdateListener
import com.mellarel.security.mobileaccess.SdkFeatureStateListener
import com.mellarel.security.mobileaccess.SdkStateListener

import java.util.concurrent.TimeUnit

import org.slf4j.LoggerFactory

import rx.Observable

class AccessFragment : TabBarFragment(), RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface, SdkStateListener, ReaderUpdateListener, AutomaticAccessListener, SaltoUpdateListener, SaltoAccessListener,
    SdkFeatureStateListener {


    lateinit var mActivity: MainActivity

    private lateinit var mView: RelativeLayout
    private val mMobileAccessSdk: MobileAccess = ServiceLocator.sharedLocator.mobileAccess
    private val mPreferences: Preferences = mServiceLocator.preferences
    private lateinit var mBannerController: PrioritisedBannerController

    private lateinit var mLogicalState: LogicalState
    private lateinit var mViewState: ViewState
    private val mDisplayedReaders = arrayListOf<ReaderAttributes>()
    private var mFirstBind = false

    // Salto Bottom Container
    private lateinit var mSaltoView: ConstraintLayout
    private lateinit var mSaltoLabel: TextView
    private lateinit var mSaltoChangeSiteButton: Button

    private var mSaltoTipAlertDialog: AlertDialog? = null
    private var mSaltoTipLayout: View? = null
    private var mSaltoProgressBar: ProgressBar? = null
    private var mSaltoPopupText: TextView? = null

    /**
     * Pairs each displayed Salto error with the banner handle showing it.
     */
    private val mSaltoKeyUpdateErrors = arrayListOf<Pair<SaltoError, PrioritisedBannerController.MessageHandle>>()

    /**
     * An error wins over any result; a null result with no error is treated as impossible and
     * fails hard.
     */
    override fun onSaltoAccessCompleted(saltoAccessResult: SaltoAccessResult?, error: SaltoError?) {
        if (error != null) {
            Toast.makeText(mActivity, getString(R.string.could_not_connect), Toast.LENGTH_SHORT).show()
            LOG.error("Error received while attempting Salto access", error)
        } else {
            if (saltoAccessResult == null) {
                //This should not possibly be reachable
                throw FatalError("Shouldn't call this without either a SaltoAccessResult or Exception")
            }
            when (saltoAccessResult.saltoAccessDecision) {
                SaltoAccessDecision.ONE, SaltoAccessDecision.TWO, SaltoAccessDecision.THREE,
                SaltoAccessDecision.FOUR, SaltoAccessDecision.FIVE, SaltoAccessDecision.SIX -> {
                    Toast.makeText(mActivity, getString(R.string.access_granted), Toast.LENGTH_SHORT).show()
                }
                SaltoAccessDecision.SEVEN, SaltoAccessDecision.EIGHT -> {
                    Toast.makeText(mActivity, getString(R.string.access_denied), Toast.LENGTH_SHORT).show()
                }
                SaltoAccessDecision.NINE -> {
                    Toast.makeText(mActivity, getString(R.string.second_card_required), Toast.LENGTH_SHORT).show()
                }
                SaltoAccessDecision.TEN -> {
                    Toast.makeText(mActivity, getString(R.string.pin_required), Toast.LENGTH_SHORT).show()
                }
                else -> LOG.debug("Unknown result returned from Salto SDK")
            }
        }
        // Runs on every outcome, including errors and unknown decisions, to undo what
        // saltoViewPressed disabled.
        mSaltoLabel.text = getString(R.string.open_salto_door)
        mSaltoView.setEnabled(true)
        mSaltoChangeSiteButton.isEnabled = true
        mSaltoTipAlertDialog?.dismiss()
    }

    /**
     * Keeps at most one banner per distinct error; a null or already-tracked error pushes nothing.
     */
    private fun handleSaltoError(saltoError: SaltoError?) {
        val currentErrors = mSaltoKeyUpdateErrors.map { pair -> pair.first}
        val outdatedErrors = currentErrors.toMutableList()
        if (saltoError != null && !outdatedErrors.contains(saltoError)) {
            LOG.error("Handling received Salto error", saltoError)
            outdatedErrors += saltoError
        }

        val errorsInBoth = currentErrors.intersect(outdatedErrors)
        val newErrors = outdatedErrors.minus(errorsInBoth)
        val resolvedErrors = currentErrors.minus(errorsInBoth)

        // Each new error is stored with its banner handle so the banner can be dismissed later.
        newErrors.forEach { item ->
            run {
                val messageHandle = mBannerController.pushContent(mapToBannerMessage(item))
                mSaltoKeyUpdateErrors.add(Pair(item, messageHandle))
            }
        }
        resolvedErrors.forEach { item ->
            val errorPair = mSaltoKeyUpdateErrors.first { pair -> pair.first == item }
            errorPair.second.dismiss()
            mSaltoKeyUpdateErrors.remove(errorPair)
        }
    }


    private fun mapToBannerMessage(saltoError: SaltoError): PrioritisedBannerMessage? {
        // Returns null when the fragment is not attached to a context.
        val context = context ?: return null
        var message: PrioritisedBannerMessage
        if (saltoError is SaltoError.CloudConnectionError) {
            message = PrioritisedBannerMessage(MessagePriority.CRITICAL, context.getString(R.string.error_cloud_connection_error),
                                               context.getString(R.string.retry))
            message.setOnActionClickListener { messageHandle: PrioritisedBannerController.MessageHandle ->
                messageHandle.showLoadingIndicator(true)
                // After the sync callback, the loading indicator is hidden 250 ms later on the
                // main thread.
                mMobileAccessSdk.syncCredentialItemUpdates {
                    Observable.timer(250, TimeUnit.MILLISECONDS, AndroidMainThreadScheduler.instance()).subscribe { messageHandle.showLoadingIndicator(false) }
                }
            }
        } else {
            LOG.error("Unexpected error", saltoError)
            message = PrioritisedBannerMessage(MessagePriority.HIGH, context.getString(R.string.unexpected_error), context.getString(R.string.dismiss))
            message.setOnActionClickListener {_: PrioritisedBannerController.MessageHandle -> }

        }
        return message

    }


    private fun changeSaltoKey() {
        val changeSaltoKeyFragment = ChangeSaltoKeyFragment(mLogicalState.saltoKeys)
        val fragmentManager = mActivity.supportFragmentManager
        changeSaltoKeyFragment.show(fragmentManager, "showSaltoView")
        changeSaltoKeyFragment.keySelected.subscribe { saltoKeyIdentifier: SaltoKeyIdentifier ->
            val saltoServerId = saltoKeyIdentifier.saltoServerId
            val credentialId = saltoKeyIdentifier.credentialId
            // The selection is persisted before the state update so the chosen key is kept.
            mPreferences.setSelectedSaltoServer(SaltoServerPreference(saltoServerId, credentialId))
            setLogicalState(mLogicalState.copy(activeSaltoKey = saltoKeyIdentifier))
        }
    }

    /**
     * Opens the current Salto key's door behind a non-cancelable tip dialog;
     * onSaltoAccessCompleted undoes the disabled controls and dismisses the dialog.
     */
    private fun saltoViewPressed() {
        val parentView = view ?: throw FatalError("Unable to retrieve Parent View")
        // No attempt is made while the active key is expired or the Salto view shows an error.
        if (mViewState.activeKeyExpired || mViewState.saltoViewState == SaltoViewState.SHOWN_WITH_ERROR) {
            return
        }
        // Both controls stay disabled until onSaltoAccessCompleted re-enables them, so a second
        // open or a site change cannot start while one is in progress.
        mSaltoView.setEnabled(false)
        mSaltoChangeSiteButton.isEnabled = false
        // The cast throws if there is no active key, so this runs only after one has been
        // selected.
        val saltoKeyIdentifier = mLogicalState.activeSaltoKey as SaltoKeyIdentifier

        val internalContext = mActivity
        val builder =  AlertDialog.Builder(internalContext)
        val inflater = layoutInflater
        // Inflating against mView without attaching gives the popup layout params, which the
        // height line below relies on.
        mSaltoTipLayout = inflater.inflate(R.layout.popup_salto, mView as ViewGroup,false)
        val phoneImage: ImageView? = mSaltoTipLayout?.findViewById(R.id.salto_popup_phone)
        mSaltoProgressBar = mSaltoTipLayout?.findViewById(R.id.salto_progress_bar)
        mSaltoPopupText = mSaltoTipLayout?.findViewById(R.id.salto_popup_text)
        val phoneAnimation: Animator = AnimatorInflater.loadAnimator(getContext(),R.animator.salto_phone_popup)
        phoneAnimation.setTarget(phoneImage)
        phoneAnimation.startDelay = 500
        phoneAnimation.start()

        builder.setView(mSaltoTipLayout)
        mSaltoTipAlertDialog = builder.show()
        // The popup takes 70% of the parent height, e.g. a 1000 px parent gives 700 px.
        mSaltoTipLayout?.layoutParams?.height = (parentView.height * 0.7).toInt()
        // The user cannot close the tip; only the access callback dismisses it.
        mSaltoTipAlertDialog?.setCancelable(false)

        mSaltoLabel.text = getString(R.string.opening)
        mMobileAccessSdk.startOpeningSaltoDoor(saltoKeyIdentifier, this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button toggles scanning; the new value is saved to preferences before it is
        // applied to the state.
        if (item.getItemId() == android.R.id.home){
            val state = mLogicalState
            val shouldBeScanning = !state.shouldBeScanning
            mPreferences.shouldBeScanning = (shouldBeScanning)
            setLogicalState(state.copy(shouldBeScanning = shouldBeScanning))
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    override fun onDestroy() {
        // Listeners are removed only when the activity is finishing, so they survive a fragment
        // recreation.
        if (mActivity.isFinishing) {
            // Scanning is stopped only if the user turned it off; otherwise it keeps running after
            // the fragment is gone.
            if (!mLogicalState.shouldBeScanning) {
                mMobileAccessSdk.setScanning(false)
            }
            mMobileAccessSdk.removeReaderUpdateListener(this)
            mMobileAccessSdk.removeSdkStateListener(this)
            mMobileAccessSdk.removeSdkFeatureStateListener(this)
            mMobileAccessSdk.removeAutomaticAccessListener(this)
            mMobileAccessSdk.removeSaltoUpdateListener(this)
        }
        super.onDestroy()
    }

    /**
    Update these preference values that we wouldn't otherwise get to hear about as event
     */
    private fun loadPreferencesForLogicalState() {
        val state = mLogicalState
        val shouldBeScanning = mPreferences.shouldBeScanning
        val bluetoothScanMode = mPreferences.bluetoothScanMode
        val bleStatus = mLogicalState.bleStatus.copy(hasBackgroundPermission = mPreferences.isBluetoothEnabledInApp)
        val nfcStatus = mLogicalState.nfcStatus.copy(hasBackgroundPermission = mPreferences.isNfcAutoconnectEnabled)
        val backgroundNfcDismissed = mPreferences.isBackgroundScanningTipDismissed
        // Location permission is required on API 30 (R) and below, or whenever the scan mode is
        // not foreground-only.
        val locationStatus = mLogicalState.locationStatus.copy(requiresPermission = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R ||
                                                                                    mPreferences.bluetoothScanMode != BluetoothScanMode.FOREGROUND_ONLY))
        // Background location matters only when scanning may run outside the foreground.
        val backgroundLocationStatus = mLogicalState.backgroundLocationStatus.copy(isSupported = (mPreferences.bluetoothScanMode != BluetoothScanMode.FOREGROUND_ONLY))

        setLogicalState(state.copy(shouldBeScanning = shouldBeScanning, bluetoothScanMode = bluetoothScanMode,
                                   bleStatus = bleStatus, nfcStatus = nfcStatus, backgroundNfcTipDismissed = backgroundNfcDismissed,
                                   locationStatus = locationStatus, backgroundLocationStatus = backgroundLocationStatus))
    }

    private fun setLogicalState(newState: LogicalState) {
        val oldLogicalState = mLogicalState
        mLogicalState = newState
        // The first call after mFirstBind is set forces every bind to apply regardless of what
        // changed; later calls bind only differences.
        val forceUpdate = mFirstBind
        mFirstBind = false

        // Scanning and connecting state bind from the logical state before the view state is
        // rebuilt from it.
        bindScanning(oldLogicalState, newState, forceUpdate)
        bindConnectingStateChanges(oldLogicalState, newState, forceUpdate)

        updateViewState(oldLogicalState, newState, forceUpdate)
    }

    private fun updateViewState(old: LogicalState, state: LogicalState, forceUpdate: Boolean) {
        val oldViewState = mViewState
        // The view state is derived from both logical states and the displayed reader list; each
        // bind compares old against new.
        val newViewState = buildViewState(old, state, mDisplayedReaders)
        mViewState = newViewState
        bindRecyclerView(oldViewState, newViewState, forceUpdate)
        bindBackgroundNfcTip(oldViewState, newViewState, forceUpdate)
        bindScanningDisabledFeedback(oldViewState, newViewState, forceUpdate)
        bindPermissionMessages(oldViewState, newViewState, forceUpdate)
        bindUserMessage(oldViewState, newViewState, forceUpdate)
        bindSaltoKeyView(oldViewState, newViewState, forceUpdate)
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(AccessFragment::class.java)
    }
}
