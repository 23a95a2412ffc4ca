package com.mellarel.security.commandcentrecardholderapp.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.RecyclerViewTableAdapter
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator
import com.mellarel.security.commandcentrecardholderapp.model.Preferences
import com.mellarel.security.commandcentrecardholderapp.model.SaltoServerPreference
import com.mellarel.security.commandcentrecardholderapp.model.UiHelper
import com.mellarel.security.mobileaccess.AutomaticAccessListener
import com.mellarel.security.mobileaccess.MobileAccess
import com.mellarel.security.mobileaccess.ReaderAttributes
import com.mellarel.security.mobileaccess.ReaderUpdateListener
import com.mellarel.security.mobileaccess.SaltoAccessListener
import com.mellarel.security.mobileaccess.SaltoError
import com.mellarel.security.mobileaccess.SaltoKeyIdentifier
import com.mellarel.security.mobileaccess.SaltoUpdateListener
import com.mellarel.security.mobileaccess.SdkFeatureState
import com.mellarel.security.mobileaccess.SdkFeatureStateListener
import com.mellarel.security.mobileaccess.SdkState
import com.mellarel.security.mobileaccess.SdkStateListener
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rx.subjects.BehaviorSubject

class AccessFragment : TabBarFragment(),
    RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface,
    SdkStateListener,
    ReaderUpdateListener,
    AutomaticAccessListener,
    SaltoUpdateListener,
    SaltoAccessListener,
    SdkFeatureStateListener {
    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(AccessFragment::class.java)
        const val DOOR_ACTION_FRAGMENT = "DOOR_ACTION_FRAGMENT"

        //Dashboard Sections

        const val SERVICES_PERMISSIONS_SECTION = 0
        const val READERS_SECTION = 1

        // Permission codes

        const val PERMISSION_REQUEST_COARSE_LOCATION = 1
        const val PERMISSION_REQUEST_FINE_LOCATION = 2
        const val PERMISSION_REQUEST_BACKGROUND_LOCATION = 3
        const val PERMISSION_REQUEST_BLUETOOTH_CONNECT = 4
        const val PERMISSION_REQUEST_POST_NOTIFICATIONS = 5

        // String representations of permissions

        const val PERMISSION_REQUEST_COARSE_LOCATION_STR =
                android.Manifest.permission.ACCESS_COARSE_LOCATION
        const val PERMISSION_REQUEST_FINE_LOCATION_STR =
                android.Manifest.permission.ACCESS_FINE_LOCATION
        const val PERMISSION_REQUEST_BACKGROUND_LOCATION_STR =
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
        const val PERMISSION_REQUEST_BLUETOOTH_CONNECT_STR =
                android.Manifest.permission.BLUETOOTH_CONNECT
        const val PERMISSION_REQUEST_BLUETOOTH_SCAN_STR =
                android.Manifest.permission.BLUETOOTH_SCAN

    }

    private val mMobileAccessSdk: MobileAccess =
            ServiceLocator.getSharedLocator().getMobileAccess()
    /**
     * Starts at false and replays the latest value to each new subscriber.
     */
    private val mConnectingStateChanges = BehaviorSubject.create(false)
    private val mServiceLocator = ServiceLocator.getSharedLocator()
    private val mPreferences: Preferences = mServiceLocator.getPreferences()

    lateinit var mActivity: MainActivity
    private lateinit var mView: RelativeLayout
    private lateinit var mFeedbackContainer: RelativeLayout

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mTableAdapter: RecyclerViewTableAdapter

    private lateinit var mBannerController: PrioritisedBannerController

    private lateinit var mSaltoView: ConstraintLayout
    private lateinit var mSaltoChangeSiteButton: Button
    private lateinit var mSaltoSiteLabel: TextView
    private lateinit var mSaltoLabel: TextView
    private var mSaltoPopupText: TextView? = null
    private var mSaltoProgressBar: ProgressBar? = null
    private var mSaltoTipLayout: View? = null
    private var mSaltoTipAlertDialog: AlertDialog? = null

    private var mInitialised = false
    private var mInvalidatedCredentialBannerHandler: PrioritisedBannerController.MessageHandle? = null

    private val mUiHelper by lazy { UiHelper(mActivity) }

    var mActionUnlockWarningBannerHandler: PrioritisedBannerController.MessageHandle? = null

    private var mTipView: View? = null
    private val mDisplayedReaders = ArrayList<ReaderAttributes>()
    private var mExplanationAlertDialog: AlertDialog? = null

    private val mSaltoKeyUpdateErrors = ArrayList<Pair<SaltoError, PrioritisedBannerController.MessageHandle>>()
    private var mLogicalState = LogicalState()
    private var mViewState = ViewState()
    private var mFirstBind = true

    /**
     * Follows shouldBeScanning, the requested state, not isScanning, so the icon flips as soon as
     * the user toggles it.
     */
    override val homeIconId: Int?
        get() = if (mLogicalState.shouldBeScanning) {
            R.drawable.ic_stop_scan
        } else {
            R.drawable.ic_refresh_devices_orange
        }

    /**
     * An open actions dialog is found by its DOOR_ACTION_FRAGMENT tag.
     */
    private fun isActionsDialogShowing(): Boolean {
        return (activity as FragmentActivity).supportFragmentManager
                .findFragmentByTag(DOOR_ACTION_FRAGMENT) != null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if attached to any activity other than MainActivity.
        mActivity = context as MainActivity
    }

    init {
        setHasOptionsMenu(true)
    }

    override val nameId: Int = R.string.access

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
    ): View {
        // Keeps this fragment, and so mDisplayedReaders and the state objects, across
        // configuration changes; the views are rebuilt each time.
        retainInstance = true

        mView = inflater.inflate(R.layout.fragment_access, container, false) as RelativeLayout
        mFeedbackContainer = mView.findViewById(R.id.readersFeedbackLayout)

        mRecyclerView = mView.findViewById(R.id.readersRecyclerView)
        (mRecyclerView.itemAnimator as? SimpleItemAnimator)?.let {
            it.supportsChangeAnimations = false
        }
        mTableAdapter = RecyclerViewTableAdapter(mRecyclerView, this)
        // Detaches a removed row from its actions-button observable so it stops reacting after it
        // leaves the list.
        mTableAdapter.setItemRemovedListener { _, viewHolder ->
            (viewHolder as? ReaderRowViewHolder)?.unsetActionsButtonEnabledObservable()
        }
        mRecyclerView.adapter = mTableAdapter

        mSaltoView = mView.findViewById(R.id.saltoView)
        mSaltoChangeSiteButton = mView.findViewById(R.id.saltoChangeSiteButton)
        mSaltoSiteLabel = mView.findViewById(R.id.saltoSiteLabel)
        mSaltoLabel = mView.findViewById(R.id.saltoLabel)

        mSaltoChangeSiteButton.setOnClickListener { changeSaltoKey() }
        mSaltoView.setOnClickListener { saltoViewPressed() }

        mBannerController = PrioritisedBannerController(
                mView.findViewById(R.id.simple_banner_root_access)
        )

        // Runs last, after every lateinit view above is assigned.
        loadPreferencesForLogicalState()
        return mView
    }

    /**
     * Modifies the list of displayed readers consistent with any new readers
     *
     * @param readerAttributes the readers to add or replace in the displayed list
     */
    private fun upsertReadersAndNotify(readerAttributes: Collection<ReaderAttributes>) {
        // Matches existing rows by ReaderAttributes equality; a match is replaced in place,
        // anything else is appended.
        for (reader in readerAttributes) {
            val index = mDisplayedReaders.indexOf(reader)
            if (index >= 0) {
                mDisplayedReaders[index] = reader // Replace reader
                mTableAdapter.notifyItemChanged(index)
            } else {
                mDisplayedReaders.add(reader) // Add reader
                mTableAdapter.notifyItemRangeInserted(0, 1)
            }
        }
        updateReadersUiVisibility()
    }

    override fun getView(section: Int, index: Int): Any {
        return mDisplayedReaders[index]
    }

    override fun getItemCount(section: Int): Int {
        return when (section) {
            READERS_SECTION -> mDisplayedReaders.size
            else -> 0
        }
    }

    override fun addItems() {
        mTableAdapter.notifyDataSetChanged()
    }

    override fun removeItems() {
        mDisplayedReaders.clear()
        mTableAdapter.notifyDataSetChanged()
    }

    override fun getSectionCount(): Int {
        return 0
    }

    override fun getSectionAndIndex(position: Int): RecyclerViewTableAdapter.Section {
        return RecyclerViewTableAdapter.Section(0, position)
    }

    override fun getItemViewType(section: Int): Int {
        return section
    }

    override fun onBindViewHolder(rvta: RecyclerViewTableAdapter, holder: RecyclerView.ViewHolder, row: Int) {
        val section = rvta.getSectionAndIndex(row)
        if (section.sectionNumber == READERS_SECTION) {
            // Guards against a row position that outlives a shrink of mDisplayedReaders.
            if (section.itemIndex >= 0 && section.itemIndex < mDisplayedReaders.size) {
                (holder as ReaderRowViewHolder).bind(mDisplayedReaders[section.itemIndex])
                val router = holder.actionsButtonRouter
                // A recycled holder may still have receivers from a previous actions dialog, so
                // its button is re-enabled.
                if (router.hasActiveReceivers()) {
                    // This will be an item recycled after activating the actions, set it enabled
                    router.setEnabled(true)
                }
            }
        }
    }

    override fun sdkStateChangedTo(sdkState: SdkState) {
        val ready = sdkState == SdkState.READY
        updateReadersUiVisibility()
        updateScanning()
        mConnectingStateChanges.onNext(true)
        // Missing-key banners stay only while the SDK is ready and a missing-key error is still
        // recorded; in every other case they are cleared.
        if (!ready || mSaltoKeyUpdateErrors.none { it.first is SaltoError.SaltoMissingKeyError }) {
            clearSaltoKeyMissingBanners()
        }
        // The Salto view is only refreshed once the SDK is ready.
        if (ready) {
            updateSaltoView()
        }
    }

    /**
     * Displays the current scanning status to the user.
     */
    private fun updateReadersUiVisibility() {
        // Starting the SDK counts as in progress, so the user sees "scanning" and a Stop button
        // rather than "no readers" and Retry.
        val inProgress = mLogicalState.isScanning || mLogicalState.isSdkStarting
        val hasReaders = mDisplayedReaders.size > 0
        // With readers: a header message and an expanded list; without: an icon, a title and a
        // button, with no message.
        val bkfb = BundleKeyFeedbackBundle(
                message = if (hasReaders) getString(R.string.nearby_readers) else null,
                icon = if (hasReaders) null else R.drawable.no_readers_icon,
                title = if (hasReaders) null else if (inProgress) getString(R.string.scanning_title) else getString(
                        R.string.no_readers_found_title),
                buttonLabel = if (hasReaders) null else if (inProgress) getString(R.string.stop) else getString(
                        R.string.retry),
                expanded = hasReaders,
        )

        mViewState = mViewState.copy(
                feedback = bkfb,
        )

        FeedbackBundle.adjustContainerFor(mView,
                bkfb,
                mFeedbackContainer,
                mView.findViewById(R.id.readersListContainer),
                mRecyclerView,
                false,
                false)

        // Keeps the list visible while work is in progress even when it is empty.
        if (inProgress) {
            mRecyclerView.visibility = View.VISIBLE
        }


    }

    /**
     * isSdkStarting is only folded into the state while scanning; otherwise just the reader
     * feedback is redrawn.
     */
    override fun sdkStartingChangedTo(isStarting: Boolean) {
        mConnectingStateChanges.onNext(true)
        if (mLogicalState.isScanning) {
            setLogicalState(mLogicalState.copy(isSdkStarting = isStarting))
        } else {
            updateReadersUiVisibility()
        }
    }

    override fun enableBleScanningChangedTo(enabled: Boolean) {
        // Readers are cleared before the state change so the redraw triggered by it already shows
        // the empty list.
        if (!enabled) {
            resetFindingReaders()
        }
        setLogicalState(mLogicalState.copy(shouldBeScanning = enabled))
    }


    override fun onFeatureStatesChanged(featureStates: Collection<SdkFeatureState>) {
        // At most one CloudConnectionError entry is kept: its banner is pushed once while the
        // error lasts and dismissed through the stored handle when it clears.
        val anyCloudConnectionError = featureStates.contains(SdkFeatureState.ERROR_CLOUD_CONNECTION_FAILED)

        val cloudConnectionErrorSaltoKeyErrorIndex = mSaltoKeyUpdateErrors.indexOfFirst {
            it.first is SaltoError.CloudConnectionError
        }
        if (anyCloudConnectionError) {
            if (cloudConnectionErrorSaltoKeyErrorIndex == -1) {
                val saltoError = SaltoError.CloudConnectionError()
                val messageHandle = mBannerController.pushContent(mapToBannerMessage(saltoError))
                mSaltoKeyUpdateErrors.add(Pair(saltoError, messageHandle))
            }

        } else {
            if (cloudConnectionErrorSaltoKeyErrorIndex > -1) {
                 mSaltoKeyUpdateErrors.removeAt(cloudConnectionErrorSaltoKeyErrorIndex).let {
                     it.second.dismiss()
                 }
            }
        }
    }

    /**
     * Non-Salto errors are ignored here, and Salto errors are dropped while no Salto key is
     * active.
     */
    override fun onFeatureError(error: Error) {
        if (error is SaltoError) {
            if (mLogicalState.activeSaltoKey != null) {
                handleSaltoError(error)
            }
        }
    }


    override fun onReadersUpdated(readers: Collection<ReaderAttributes>, isSubset: Boolean) {
        if (readers.isEmpty()) {
            // Start the connection to the reader automatically
            mMobileAccessSdk.connectAutomatically()
            mMobileAccessSdk.enableAutomaticAccess(this)
        }

        // A subset update may omit readers that are still nearby, so stale entries are only pruned
        // when the full set is given.
        if (!isSubset) {
            // readers collection has been provided as a complete set of nearby readers, so any
            // found readers not in this collection can be removed.
            val collection = HashSet(readers)
            // Keeps itemIndex equal to the current list position: removing B from [A, B, C] at 1
            // drops it to 0, the increment below brings it back to 1, where C now sits.
            val iterator = mDisplayedReaders.iterator()
            var itemIndex = 0
            while (iterator.hasNext()) {
                val reader = iterator.next()
                if (!collection.contains(reader)) {
                    // A reader missing from the new set is kept in place if an unconnected reader
                    // with the same name arrived, so the row updates rather than disappearing.
                    val replaceWithReader = collection.firstOrNull { item ->
                            item.name.equals(reader.name) && !item.isConnected
                    }
                    if (replaceWithReader == null) {
                        iterator.remove()
                        mTableAdapter.notifyItemRemoved(itemIndex)
                        itemIndex --
                    } else {
                        mDisplayedReaders.replace(item = replaceWithReader,
                                atIndex = itemIndex)
                        mTableAdapter.notifyItemChanged(itemIndex)
                    }
                }
                itemIndex++
            }
        }

        // Append or replace reader entries for any new readers in the collection
        upsertReadersAndNotify(readers)

        // TODO: is this required?
        mTableAdapter.reloadData()
    }

    private fun updateScanning() {
        setLogicalState(mLogicalState.copy(isScanning = mMobileAccessSdk.isBLEScanning))
    }

    private fun resetFindingReaders() {
        mDisplayedReaders.clear()
        mTableAdapter.notifyDataSetChanged()
    }

    /**
     * Two identifiers are the same key when both saltoServerId and credentialId are equal.
     */
    private fun matchSaltoKey(saltoKeyIdentifier: SaltoKeyIdentifier): (SaltoKeyIdentifier) -> (Boolean) {
        return {
            it.saltoServerId == saltoKeyIdentifier.saltoServerId &&
                    it.credentialId == saltoKeyIdentifier.credentialId
        }
    }


    override fun onSaltoKeysUpdated(
            addedOrUpdatedSaltoKeyIdentifiers: List<SaltoKeyIdentifier>,
            removedSaltoKeyIdentifiers: List<SaltoKeyIdentifier>
    ) {
        // Keys match on saltoServerId plus credentialId; an update replaces the entry in place so
        // list order, and so the default active key, stays stable.
        val saltoKeys = mLogicalState.saltoKeys.toMutableList()
        addedOrUpdatedSaltoKeyIdentifiers.forEach { identifier ->
            val index = saltoKeys.indexOfFirst(matchSaltoKey(identifier))
            if (index != -1) {
                saltoKeys[index] = identifier
                return@forEach
            }
            saltoKeys.add(identifier)
        }

        // Removals run after additions, so a key named in both lists ends up removed.
        removedSaltoKeyIdentifiers.forEach { identifier ->
            saltoKeys.removeAll(matchSaltoKey(identifier))
        }

        // With no saved selection, the first key becomes active.
        var activeSaltoKey: SaltoKeyIdentifier? = saltoKeys.firstOrNull()

        // No keys left: the saved selection is cleared so a later key set starts from the first
        // key again.
        if (activeSaltoKey == null) {
            mPreferences.setSelectedSaltoServer(null)
            setLogicalState(mLogicalState.copy(saltoKeys = listOf(), activeSaltoKey = activeSaltoKey))
            return
        }

        // The key matching the saved server selection, if any
        val savedSaltoKey = mPreferences.getSelectedSaltoServer()?.let { savedServer: SaltoServerPreference ->
            when {
                // A saved selection with an empty credentialId matches the first key on that
                // server, whatever its credential.
                savedServer.credentialId != "" ->
                    saltoKeys.firstOrNull { it.saltoServerId == savedServer.saltoServerId && it.credentialId == savedServer.credentialId }

                else ->
                    saltoKeys.firstOrNull { it.saltoServerId == savedServer.saltoServerId }

            }
        }
        if (savedSaltoKey != null) {
            activeSaltoKey = savedSaltoKey
        }

        setLogicalState(
            mLogicalState.copy(
                saltoKeys = saltoKeys,
                activeSaltoKey = activeSaltoKey
            )
        )

        // Persists the default choice so later updates keep choosing the same key even if the list
        // order changes.
        if (savedSaltoKey == null) {
            mPreferences.setSelectedSaltoServer(
                SaltoServerPreference(
                    saltoServerId = activeSaltoKey.saltoServerId,
                    credentialId = activeSaltoKey.credentialId
                )
            )
        }

    }

    /**
     * Both views are optional, so this is a no-op until they exist.
     */
    override fun onPeripheralFound() {
        mSaltoPopupText?.alpha = 0f
        mSaltoProgressBar?.alpha = 1f
    }

    /**
     * State of the sdk and ui rendering of it, divorced from any side effects
     */
    public data class LogicalState(
            /**
             * An indicator shown that something is happening in the background.
             */
            val isWorking: Boolean = false,

            /**
             * If Salto tab is enabled in settings.
             * Excluding whether the feature state has licence
             */
            val isSaltoEnabled: Boolean = false,

            /**
             * An indicator that something is happening in the foreground
             */
            val isSdkStarting: Boolean = false,

            /**
             * An indicator that the SDK should be scanning for things
             * Set when the scanning status has been triggered or
             * modified explicitly. Not as per the BLE status at the time.
             */
            val shouldBeScanning: Boolean = false,

            /**
             * An indicator shown that the SDK is looking for devices.
             * Set as per the SDKs currently reported BLE scanning status.
             */
            val isScanning: Boolean = false,

            /**
             * A list of possible Salto site ids to select from to connect to Salto,
             * or a list of srid+site ids that can be offered to install
             * access rights for.
             */
            val saltoKeys: List<SaltoKeyIdentifier> = listOf(),

            /**
             * The current active Salto key, eligible for use when connecting,
             * or the target authority when updating keys
             */
            val activeSaltoKey: SaltoKeyIdentifier? = null
    ) {
    }

    /**
     * The state is always stored, but views are only redrawn while the SDK is READY; until then
     * changes are held and shown on a later call.
     */
    private fun setLogicalState(newState: LogicalState) {
        var state = newState
        LOG.info(
                "set ui state: isScanning=${state.isScanning}," +
                        " shouldBeScanning=${state.shouldBeScanning}," +
                        " isProcessing=${state.isWorking}," +
                        " isSdkStarting=${state.isSdkStarting}," +
                        " isSaltoKeys=${state.saltoKeys.isNotEmpty()}," +
                        " activeSaltoKey=${state.activeSaltoKey?.getUniqueIdentifier()}"
        )
        mLogicalState = state
        updateScanning()

        if (mMobileAccessSdk.sdkState == SdkState.READY) {
            mConnectingStateChanges.onNext(true)
            updateReadersUiVisibility()
            updateSaltoView()
            updateActionButtons()
            // With no Salto keys, missing-key banners no longer apply.
            if (state.saltoKeys.isEmpty()) {
                clearSaltoKeyMissingBanners()
            }
        }
    }

    /**
     * The UI style variants required for the view.
     */
    public data class ViewState(
            val feedback: BundleKeyFeedbackBundle? = null,
    )



}
