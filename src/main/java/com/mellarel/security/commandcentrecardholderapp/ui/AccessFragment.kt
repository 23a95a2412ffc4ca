/*
 * Runs the access screen. It listens to the mobile access SDK for scanner state, reader updates,
 * access results, key updates and feature errors, and folds them with stored preferences into an
 * immutable LogicalState. Every change goes through setLogicalState: that pushes scan and
 * connecting changes to the SDK and to an Rx subject, then derives a ViewState with
 * buildViewState. Each bind method then redraws only the part whose fields changed, and the very
 * first call redraws everything. A two-section RecyclerView table lists rows for missing services
 * or permissions (section 0) and then nearby readers (section 1, backed by mDisplayedReaders).
 * Permission results, explanation popups, banners and a key panel that opens a door for the active
 * key feed back into the same state.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorInflater
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.mellarel.security.commandcentrecardholderapp.AndroidMainThreadScheduler
import com.mellarel.security.commandcentrecardholderapp.FatalError
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.RecyclerViewTableAdapter
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator
import com.mellarel.security.commandcentrecardholderapp.Util
import com.mellarel.security.commandcentrecardholderapp.model.Preferences
import com.mellarel.security.commandcentrecardholderapp.model.SaltoServerPreference
import com.mellarel.security.commandcentrecardholderapp.model.UiHelper
import com.mellarel.security.mobileaccess.AccessDecision
import com.mellarel.security.mobileaccess.AccessMode
import com.mellarel.security.mobileaccess.AccessResult
import com.mellarel.security.mobileaccess.AutomaticAccessListener
import com.mellarel.security.mobileaccess.BluetoothScanMode
import com.mellarel.security.mobileaccess.FidoAuthenticationException
import com.mellarel.security.mobileaccess.FidoResult
import com.mellarel.security.mobileaccess.MobileAccess
import com.mellarel.security.mobileaccess.MobileAccessState
import com.mellarel.security.mobileaccess.Reader
import com.mellarel.security.mobileaccess.ReaderActionEnumerationListener
import com.mellarel.security.mobileaccess.ReaderActionListener
import com.mellarel.security.mobileaccess.ReaderAttributes
import com.mellarel.security.mobileaccess.ReaderConnectionError
import com.mellarel.security.mobileaccess.ReaderUpdateListener
import com.mellarel.security.mobileaccess.ReaderUpdateType
import com.mellarel.security.mobileaccess.SaltoAccessDecision
import com.mellarel.security.mobileaccess.SaltoAccessListener
import com.mellarel.security.mobileaccess.SaltoAccessResult
import com.mellarel.security.mobileaccess.SaltoError
import com.mellarel.security.mobileaccess.SaltoKeyIdentifier
import com.mellarel.security.mobileaccess.SaltoUpdateListener
import com.mellarel.security.mobileaccess.SdkFeatureState
import com.mellarel.security.mobileaccess.SdkFeatureStateListener
import com.mellarel.security.mobileaccess.SdkStateListener
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rx.Observable
import rx.subjects.BehaviorSubject

/**
 * The fragment implements the table adapter callbacks and every SDK listener interface itself. The
 * same instance is therefore handed to RecyclerViewTableAdapter, to the addXListener calls in
 * onStart, to requestAccess and to startOpeningSaltoDoor. All of those callbacks read and replace
 * the one shared mLogicalState and mDisplayedReaders.
 */
class AccessFragment : TabBarFragment(),
    RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface,
    SdkStateListener,
    ReaderUpdateListener,
    AutomaticAccessListener,
    SaltoUpdateListener,
    SaltoAccessListener,
    SdkFeatureStateListener {
    /**
     * Apart from setBluetoothEnabledInApp, the companion functions compute results only from their
     * arguments. buildViewState and computeMissingServicesPermissions read no fragment field, so
     * they can be called and checked without an attached fragment.
     */
    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(AccessFragment::class.java)
        const val DOOR_ACTION_FRAGMENT = "DOOR_ACTION_FRAGMENT"

        //Dashboard Sections

        const val SERVICES_PERMISSIONS_SECTION = 0
        /**
         * Section indices for the table adapter. Section 0 rows come before section 1 rows. To
         * turn a reader index into an adapter position, the code adds the current row count of
         * section 0 (see addOrUpdateBluetoothDevice and removeBluetoothDevice).
         */
        const val READERS_SECTION = 1

        // Permission codes

        const val PERMISSION_REQUEST_COARSE_LOCATION = 1
        /**
         * Request codes are switched on in onRequestPermissionsResult and must stay distinct. A
         * result arriving with any code that the when there does not list ends in a FatalError.
         */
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

        // Lists the services and permissions that are missing for NFC, Bluetooth and location based access
        @JvmStatic
        fun computeMissingServicesPermissions(nfc: FeatureStatus,
                                              ble: FeatureStatus,
                                              location: FeatureStatus,
                                              backgroundLocation: FeatureStatus,
                                              bluetoothScan: FeatureStatus,
                                              bluetoothConnect: FeatureStatus): ArrayList<ServicesPermissionsState> {

            // Entries are appended in a fixed order, and that order becomes the row order of
            // section 0: NFC service, NFC-only notice, in-app Bluetooth or scan/connect
            // permission, Bluetooth service, location service, location permission, background
            // location. Example: NFC capable, enabled and permitted; Bluetooth permitted and on;
            // scan and connect granted; location capable but switched off. That gives
            // [NO_BLUETOOTH_BUT_NFC_ENABLED, NO_LOCATION_SERVICE].
            val missingList = arrayListOf<ServicesPermissionsState>()
            val nfcServiceEnabledAndCapable = nfc.isCapable && nfc.isEnabled && nfc.isPermitted
            // The NFC hardware exists and the app allows NFC, but the system service is off. When
            // NFC is not permitted in the app (isNfcAutoconnectEnabled false in
            // loadPreferencesForLogicalState), no NFC service row is produced.
            if (nfc.isCapable && nfc.isPermitted && !nfc.isEnabled) {
                missingList.add(ServicesPermissionsState.NO_NFC_SERVICE)
            }

            // While NFC is fully usable, any gap in the Bluetooth path (Bluetooth off, location
            // off or location refused) becomes this single notice. It cannot appear together with
            // NO_NFC_SERVICE, because this one needs NFC enabled and that one needs it disabled.
            // So whenever it is present, it is the first entry.
            if (nfcServiceEnabledAndCapable && (!ble.isEnabled || (!location.isEnabled || !location.isPermitted))) {
                missingList.add(ServicesPermissionsState.NO_BLUETOOTH_BUT_NFC_ENABLED)
            }
            // Bluetooth switched off inside the app overrides everything after it. The function
            // returns here, so no scan, connect, Bluetooth service or location rows are listed.
            // Example: NFC not capable and Bluetooth not permitted gives exactly
            // [BLUETOOTH_DISABLED_IN_APP].
            if (!ble.isPermitted) {
                if (nfcServiceEnabledAndCapable) {
                    // The contains check stops a second copy of the notice when the test above has
                    // already added it.
                    if (!missingList.contains(ServicesPermissionsState.NO_BLUETOOTH_BUT_NFC_ENABLED)) {
                        missingList.add(ServicesPermissionsState.NO_BLUETOOTH_BUT_NFC_ENABLED)
                    }
                } else {
                    missingList.add(ServicesPermissionsState.BLUETOOTH_DISABLED_IN_APP)
                }
                return missingList
            } else {
                // The runtime Bluetooth permissions are checked only when both are capable, which
                // onStateChanged sets from API 31 on. At most one of the two rows is added, and a
                // missing scan permission wins over a missing connect permission.
                if (bluetoothConnect.isCapable && bluetoothScan.isCapable) {
                    if (!bluetoothScan.isPermitted) {
                        missingList.add(ServicesPermissionsState.NO_BLUETOOTH_SCAN_PERMISSION)
                    } else if (!bluetoothConnect.isPermitted) {
                        missingList.add(ServicesPermissionsState.NO_BLUETOOTH_CONNECT_PERMISSION)
                    }
                }
            }

            // A missing scan permission suppresses the Bluetooth-service row. The user is asked
            // for the permission before being asked to switch Bluetooth on, and the two rows never
            // show together.
            if (!ble.isEnabled) {
                if (!missingList.contains(ServicesPermissionsState.NO_BLUETOOTH_SCAN_PERMISSION)) {
                    missingList.add(ServicesPermissionsState.NO_BLUETOOTH_SERVICE)
                }
            }
            // Location rows need location to be capable. loadPreferencesForLogicalState sets that
            // to true on API 30 and lower, or whenever the Bluetooth scan mode is not
            // FOREGROUND_ONLY.
            if (location.isCapable) {
                if (!location.isEnabled) {
                    missingList.add(ServicesPermissionsState.NO_LOCATION_SERVICE)
                }
                // Permission rows wait until Bluetooth is permitted and on and the location
                // service is on, so services are fixed before permissions. Background location is
                // listed only when it is capable (API 29+ per onStateChanged), enabled (scan mode
                // not FOREGROUND_ONLY per loadPreferencesForLogicalState) and not yet granted.
                if (ble.isPermitted && ble.isEnabled && location.isEnabled) {
                    if (!location.isPermitted) {
                        missingList.add(ServicesPermissionsState.NO_LOCATION_PERMISSION)
                    }
                    if (backgroundLocation.isCapable && backgroundLocation.isEnabled && !backgroundLocation.isPermitted) {
                        missingList.add(ServicesPermissionsState.NO_BACKGROUND_LOCATION_PERMISSION)
                    }
                }
            }
        return missingList
        }

        /**
         * Derives the whole ViewState from the new LogicalState plus the displayed readers. The
         * reader list is passed in because it lives outside LogicalState, and its emptiness
         * decides the no-nearby-devices message.
         */
        @JvmStatic
        fun buildViewState(
            old: LogicalState,
            new: LogicalState,
            displayedReaders: List<ReaderAttributes>
        ): ViewState {

            // An unsupported device returns at once with only the message set. Every other field
            // keeps its default, so the bind methods hide the list, the tip and the key panel.
            if (new.deviceNotSupported) {
                return ViewState(userMessage = R.string.feedback_device_not_supported)
            }

            val nfcStatus = new.nfcStatus

            // The background location hint applies if
            // 1. the device is not NFC capable and
            // 2. Bluetooth scans in the background while the screen is on and
            // 3. Bluetooth scanning is available
            // It is only shown while the user has not dismissed the tip
            val backgroundLocationTip = if (
                (!nfcStatus.isCapable && new.bluetoothScanMode == BluetoothScanMode.BACKGROUND_SCREEN_ON)
                && new.isBluetoothScanningAvailable
            ) {
                true
            } else {
                false
            }
            // One missing-services list drives two things: the permission rows of section 0 and
            // the decision whether the no-nearby-devices message may appear.
            val missingServicesPermissions = computeMissingServicesPermissions(new.nfcStatus, new.bleStatus, new.locationStatus, new.backgroundLocationStatus, new.bluetoothScanStatus, new.bluetoothConnectStatus)
            // The message needs all four conditions at once, and when it is set,
            // recyclerViewVisible below turns false, so the message replaces the table. Example:
            // scanning wanted and available, zero readers, nothing missing gives
            // R.string.feedback_no_nearby_devices and a hidden list. One missing permission
            // instead gives null, and the list stays visible so its permission row shows.
            val noNearbyDevices = if (
                new.isBluetoothScanningAvailable &&
                new.shouldBeScanning &&
                displayedReaders.isEmpty() &&
                missingServicesPermissions.isEmpty()
            ) {
                R.string.feedback_no_nearby_devices
            } else {
                // Return null to display nothing
                null
            }

            // Expiry is checked against the clock when the view state is built. A key that expires
            // while the screen is idle shows as expired only after the next state change. A null
            // key or a null expiryTime makes the == true test false.
            val saltoActiveKeyExpiredOnLoad = new.activeSaltoKey?.expiryTime?.before(Date(System.currentTimeMillis())) == true

            // Filter out permissions that should not appear under the Salto interface
            val nonBleServicesMissingPermissions = missingServicesPermissions.filter {
                // Three entries that do not stop the key panel are dropped. Only the remaining
                // Bluetooth and location problems switch the panel to its error text.
                !listOf(
                    ServicesPermissionsState.NO_BACKGROUND_LOCATION_PERMISSION,
                    ServicesPermissionsState.NO_NFC_SERVICE,
                    ServicesPermissionsState.NO_BLUETOOTH_BUT_NFC_ENABLED
                ).contains(it)
            }

            // Worked cases, all with a key present and scanning on: a missing list of
            // [NO_NFC_SERVICE] filters to empty, giving SHOWN; [NO_LOCATION_SERVICE] survives the
            // filter, giving SHOWN_WITH_ERROR. With scanning off the panel is hidden even when
            // keys exist.
            val saltoState = if (new.activeSaltoKey == null || !new.shouldBeScanning) {
                SaltoViewState.HIDDEN_NO_KEYS
            } else if (nonBleServicesMissingPermissions.isNotEmpty()) {
                SaltoViewState.SHOWN_WITH_ERROR
            } else {
                SaltoViewState.SHOWN
            }

            // Fields copied from LogicalState (connecting, result, reader id, keys) let the bind
            // methods and bindViewHolderForRowAtIndexPath read mViewState alone. NFC counts
            // towards isBleOrNfcScanningAvailable only when it is both capable and enabled.
            return ViewState(
                recyclerViewVisible = new.shouldBeScanning && !new.deviceNotSupported && noNearbyDevices == null,
                backgroundHintTipVisible = (!new.backgroundTipDismissed) && backgroundLocationTip,
                isBleOrNfcScanningAvailable = (new.isBluetoothScanningAvailable || (nfcStatus.isCapable && nfcStatus.isEnabled)),
                scanningDisabledFeedbackVisible = !new.shouldBeScanning,
                missingServicesPermissions = missingServicesPermissions,
                userMessage = noNearbyDevices,
                isConnecting = new.isConnecting,
                accessResult = new.accessResult,
                connectingReaderId = new.connectingReaderId,
                saltoViewState = saltoState,
                activeSaltoKey = new.activeSaltoKey,
                saltoKeys = new.saltoKeys,
                activeKeyExpired = saltoActiveKeyExpiredOnLoad
            )
        }

        /**
         * Writes the in-app Bluetooth switch to preferences and to the SDK together. Callers
         * follow it with loadPreferencesForLogicalState, because that is where the preference is
         * read back into bleStatus.isPermitted and reaches the screen.
         */
        fun setBluetoothEnabledInApp(enabled: Boolean, preferences: Preferences, mobileAccess: MobileAccess) {
            preferences.isBluetoothEnabledInApp = enabled
            mobileAccess.setIsBluetoothEnabledInApp(enabled)
        }
    }

    /**
     * All listener registration and removal, scanning, access requests and door opening go through
     * this one SDK instance taken from the service locator.
     */
    private val mMobileAccessSdk: MobileAccess =
            ServiceLocator.sharedLocator.mobileAccess
    /**
     * Starts at false and receives values only from bindConnectingStateChanges. Being a
     * BehaviorSubject, it replays the latest value to each new subscriber, so a reader row bound
     * later still receives the current connecting flag at once.
     */
    private val mConnectingStateChanges = BehaviorSubject.create(false)
    private val mServiceLocator = ServiceLocator.sharedLocator
    private val mPreferences: Preferences = mServiceLocator.preferences

    /**
     * Assigned in onAttach by casting the context. Attaching to any other activity type throws
     * there.
     */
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
    /**
     * The popup views are rebuilt on each key-panel press in saltoViewPressed. onPeripheralFound
     * and onSaltoAccessCompleted reach them with ?. calls, so callbacks before any press change
     * nothing.
     */
    private var mSaltoPopupText: TextView? = null
    private var mSaltoProgressBar: ProgressBar? = null
    private var mSaltoTipLayout: View? = null
    private var mSaltoTipAlertDialog: AlertDialog? = null

    /**
     * Makes onStart register the SDK listeners only once for this instance. Because the instance
     * is retained, this also holds across configuration changes.
     */
    private var mInitialised = false
    /**
     * Holds the invalidated-credential banner while it is shown. handleInvalidatedCredential
     * pushes no second banner until the banner's own action sets this back to null.
     */
    private var mInvalidatedCredentialBannerHandler: PrioritisedBannerController.MessageHandle? = null

    /**
     * Lazy, so the helper is built on first use, which happens after onAttach has assigned
     * mActivity.
     */
    private val mUiHelper by lazy { UiHelper(mActivity) }

    /**
     * Once set, readerActionClick stops pushing further unlock warning banners. No shown code of
     * this class sets it back to null.
     */
    var mActionUnlockWarningBannerHandler: PrioritisedBannerController.MessageHandle? = null

    /**
     * Kept so bindBackgroundNfcTip can remove the previous tip view before adding a new one.
     * Without it, every rebind would stack another tip.
     */
    private var mTipView: View? = null
    /**
     * The row model for READERS_SECTION: entry i is row i of section 1. Every add or remove must
     * be paired with the matching adapter call at the same index, or rows and data drift apart.
     * The helpers that change it call Util.verifyMainThread first.
     */
    private val mDisplayedReaders = ArrayList<ReaderAttributes>()
    private var mExplanationAlertDialog: AlertDialog? = null

    /**
     * Pairs each tracked error with the banner pushed for it, so that banner can be dismissed when
     * the error goes away. onFeatureStatesChanged keeps at most one CloudConnectionError entry
     * here.
     */
    private val mSaltoKeyUpdateErrors = ArrayList<Pair<SaltoError, PrioritisedBannerController.MessageHandle>>()
    /**
     * Replaced only by setLogicalState, never mutated in place. Each bind compares old and new
     * copies, so data-class equality decides what gets redrawn.
     */
    private var mLogicalState = LogicalState()
    private var mViewState = ViewState()
    /**
     * The default LogicalState could derive a ViewState equal to the default one, and every bind
     * would then skip. This flag makes the first setLogicalState call force all binds and the SDK
     * scanning call.
     */
    private var mFirstBind = true

    /**
     * The toolbar icon follows the scan flag: a stop icon while scanning is wanted, refresh
     * otherwise. bindScanningDisabledFeedback sets the same two drawables on the activity.
     */
    override val homeIconId: Int?
        get() = if (mLogicalState.shouldBeScanning) {
            R.drawable.ic_stop_scan
        } else {
            R.drawable.ic_refresh_devices_orange
        }

    /**
     * readerActionClick shows DoorActionsFragment under this tag. onResume checks it so automatic
     * access is not re-enabled while that dialog is open.
     */
    private fun isActionsDialogShowing(): Boolean {
        return (activity as FragmentActivity).supportFragmentManager
                .findFragmentByTag(DOOR_ACTION_FRAGMENT) != null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = context as MainActivity
    }

    /**
     * Needed for the home/up item to reach onOptionsItemSelected, which this fragment uses as its
     * scan on/off toggle.
     */
    init {
        setHasOptionsMenu(true)
    }

    override val nameId: Int = R.string.access

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
    ): View {
        // A retained instance keeps mLogicalState, mDisplayedReaders and mInitialised across
        // configuration changes. The views below are inflated and looked up again on every call.
        retainInstance = true

        mView = inflater.inflate(R.layout.fragment_access, container, false) as RelativeLayout
        mFeedbackContainer = mView.findViewById(R.id.readersFeedbackLayout)

        // With change animations off, invalidating or reloading a reader row redraws it in place,
        // without a cross-fade between the old and new content.
        mRecyclerView = mView.findViewById(R.id.readersRecyclerView)
        (mRecyclerView.itemAnimator as? SimpleItemAnimator)?.let {
            it.supportsChangeAnimations = false
        }
        mTableAdapter = RecyclerViewTableAdapter(mRecyclerView, this)
        // A removed row's holder drops the actions-button observable set on it in
        // bindViewHolderForRowAtIndexPath, so recycled holders do not keep reacting to
        // mConnectingStateChanges.
        mTableAdapter.setItemRemovedListener { _, viewHolder ->
            (viewHolder as? ReaderRowViewHolder)?.unsetActionsButtonEnabledObservable()
        }
        mRecyclerView.adapter = mTableAdapter

        // These four views are lateinit and are used by bindSaltoKeyView, saltoViewPressed and
        // onSaltoAccessCompleted. They must be assigned before the first setLogicalState call
        // below.
        mSaltoView = mView.findViewById(R.id.saltoView)
        mSaltoChangeSiteButton = mView.findViewById(R.id.saltoChangeSiteButton)
        mSaltoSiteLabel = mView.findViewById(R.id.saltoSiteLabel)
        mSaltoLabel = mView.findViewById(R.id.saltoLabel)

        mSaltoChangeSiteButton.setOnClickListener { changeSaltoKey() }
        mSaltoView.setOnClickListener { saltoViewPressed() }

        // The banner controller stacks prioritised messages in the banner root. Its MessageHandle
        // values are what the error, warning and credential fields keep so they can dismiss them
        // later.
        mBannerController = PrioritisedBannerController(
                mView.findViewById(R.id.simple_banner_root_access)
        )

        // Must stay last. It makes the first setLogicalState call, which forces every bind over
        // the views assigned above and sets SDK scanning to the stored preference.
        loadPreferencesForLogicalState()
        return mView
    }

    override fun onFeatureStatesChanged(featureStates: Collection<SdkFeatureState>) {
        // Mirrors one feature state as one banner. When the cloud error is present and not yet
        // tracked, a banner is pushed and recorded. When it is absent and tracked, the banner is
        // dismissed and the entry removed. Repeated reports in the same state do nothing.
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
     * Errors of the key type become banners only while a key is active. All other errors, and key
     * errors while no key is active, are dropped.
     */
    override fun onFeatureError(error: Error) {
        if (error is SaltoError) {
            if (mLogicalState.activeSaltoKey != null) {
                handleSaltoError(error)
            }
        }
    }

    /**
     * Two identifiers count as the same key when both server id and credential id match. Other
     * fields may differ, which lets an updated identifier replace its old entry.
     */
    private fun matchSaltoKey(saltoKeyIdentifier: SaltoKeyIdentifier): (SaltoKeyIdentifier) -> (Boolean) {
        return {
            it.saltoServerId == saltoKeyIdentifier.saltoServerId &&
                    it.credentialId == saltoKeyIdentifier.credentialId
        }
    }


    /**
     * Merges the delta into a copy of the current key list, then picks the active key. Example:
     * current [A(s1,c1), B(s2,c1)], added [A'(s1,c1), C(s3,c1)], removed [B]. A' replaces A in
     * place, C is appended and B is removed, giving [A', C]. The active key is then the saved
     * selection if it matches, else A'.
     */
    override fun onSaltoKeysUpdated(
            addedOrUpdatedSaltoKeyIdentifiers: List<SaltoKeyIdentifier>,
            removedSaltoKeyIdentifiers: List<SaltoKeyIdentifier>
    ) {
        val saltoKeys = mLogicalState.saltoKeys.toMutableList()
        addedOrUpdatedSaltoKeyIdentifiers.forEach { identifier ->
            val index = saltoKeys.indexOfFirst(matchSaltoKey(identifier))
            if (index != -1) {
                saltoKeys[index] = identifier
                return@forEach
            }
            saltoKeys.add(identifier)
        }

        removedSaltoKeyIdentifiers.forEach { identifier ->
            saltoKeys.removeAll(matchSaltoKey(identifier))
        }

        // Without a saved match, the first key in the merged list becomes active. This falls back
        // on list order, which keeps existing keys at their positions and appends new ones.
        var activeSaltoKey: SaltoKeyIdentifier? = saltoKeys.firstOrNull()

        // With no keys left, the stored selection is cleared too. A later key update therefore
        // starts from the first key again rather than a server that has gone.
        if (activeSaltoKey == null) {
            mPreferences.selectedSaltoServer = null
            setLogicalState(mLogicalState.copy(saltoKeys = listOf(), activeSaltoKey = activeSaltoKey))
            return
        }

        // The key matching the saved server selection, if any
        val savedSaltoKey = mPreferences.selectedSaltoServer?.let { savedServer: SaltoServerPreference ->
            when {
                // A stored selection with a credential id needs both ids to match. Otherwise any
                // key on the stored server is taken, the first one in list order.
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

        // Only a fallback choice is written back, so from now on the stored selection names the
        // key made active here and later updates keep it.
        if (savedSaltoKey == null) {
            mPreferences.selectedSaltoServer =
                SaltoServerPreference(
                    saltoServerId = activeSaltoKey.saltoServerId,
                    credentialId = activeSaltoKey.credentialId
                )
        }

    }

    /**
     * During a door-open attempt, swaps the popup's text for its progress bar by alpha alone, with
     * no change to layout or visibility. Before any popup exists, both ?. calls are no-ops.
     */
    override fun onPeripheralFound() {
        mSaltoPopupText?.alpha = 0f
        mSaltoProgressBar?.alpha = 1f
    }

    /**
     * Shows the outcome as a toast. In every path that does not throw, it then undoes what
     * saltoViewPressed changed: the label text, the disabled panel and button, and the open popup.
     * Decisions ONE to SIX toast as granted, SEVEN and EIGHT as denied, NINE as second card, TEN
     * as PIN; any other value is only logged.
     */
    override fun onSaltoAccessCompleted(saltoAccessResult: SaltoAccessResult?, error: SaltoError?) {
        if (error != null) {
            Toast.makeText(mActivity, getString(R.string.could_not_connect), Toast.LENGTH_SHORT).show()
            LOG.error("Error received while attempting Salto access", error)
        } else {
            // The callback is expected to carry either an error or a result. Both being null is
            // treated as a broken contract and ends in FatalError rather than a toast.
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
        mSaltoLabel.text = getString(R.string.open_salto_door)
        mSaltoView.setEnabled(true)
        mSaltoChangeSiteButton.isEnabled = true
        mSaltoTipAlertDialog?.dismiss()
    }

    /**
     * currentErrors holds the tracked errors; outdatedErrors is that list plus saltoError when it
     * is non-null and not already present by equals. So newErrors holds at most that one error,
     * and resolvedErrors comes out empty, since every current error also lies in the intersection.
     * The net effect is one banner per distinct error, with repeats adding nothing.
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

        newErrors.forEach { item ->
            run {
                val messageHandle = mBannerController.pushContent(mapToBannerMessage(item))
                mSaltoKeyUpdateErrors.add(Pair(item, messageHandle))
            }
        }
        // Each resolved error looks up its pair with first, which throws if no pair matches. The
        // pair's banner is dismissed before the pair is removed.
        resolvedErrors.forEach { item ->
            val errorPair = mSaltoKeyUpdateErrors.first { pair -> pair.first == item }
            errorPair.second.dismiss()
            mSaltoKeyUpdateErrors.remove(errorPair)
        }
    }


    /**
     * Returns null when the fragment has no context. Cloud connection errors get a CRITICAL banner
     * with a retry action. Every other error is logged and gets a HIGH banner whose action is
     * MapToBannerMessageDismissHandler.
     */
    private fun mapToBannerMessage(saltoError: SaltoError): PrioritisedBannerMessage? {
        val context = context ?: return null
        var message: PrioritisedBannerMessage
        if (saltoError is SaltoError.CloudConnectionError) {
            message = PrioritisedBannerMessage(MessagePriority.CRITICAL, context.getString(R.string.error_cloud_connection_error),
                                               context.getString(R.string.retry))
            // Retry spins the banner's indicator, asks the SDK to sync credential updates, and
            // stops the spinner 250 ms after the sync callback, on the main thread through
            // AndroidMainThreadScheduler. The banner itself stays up: onFeatureStatesChanged
            // dismisses it when the error state clears.
            message.setOnActionClickListener { messageHandle: PrioritisedBannerController.MessageHandle ->
                messageHandle.showLoadingIndicator(true)
                mMobileAccessSdk.syncCredentialItemUpdates {
                    Observable.timer(250, TimeUnit.MILLISECONDS, AndroidMainThreadScheduler.instance()).subscribe { messageHandle.showLoadingIndicator(false) }
                }
            }
        } else {
            LOG.error("Unexpected error", saltoError)
            message = PrioritisedBannerMessage(MessagePriority.HIGH, context.getString(R.string.unexpected_error), context.getString(R.string.dismiss))
            message.setOnActionClickListener(MapToBannerMessageDismissHandler)

        }
        return message

    }


    /**
     * Opens the key picker with the current key list. Each pick stores the server and credential
     * ids as the selection and makes that key active, so bindSaltoKeyView redraws the panel. Every
     * opening adds a new subscription to the new picker's selection stream.
     */
    private fun changeSaltoKey() {
        val changeSaltoKeyFragment = ChangeSaltoKeyFragment(mLogicalState.saltoKeys)
        val fragmentManager = mActivity.supportFragmentManager
        changeSaltoKeyFragment.show(fragmentManager, "showSaltoView")
        changeSaltoKeyFragment.getKeySelected().subscribe { saltoKeyIdentifier: SaltoKeyIdentifier ->
            val saltoServerId = saltoKeyIdentifier.saltoServerId
            val credentialId = saltoKeyIdentifier.credentialId
            mPreferences.selectedSaltoServer = SaltoServerPreference(saltoServerId, credentialId)
            setLogicalState(mLogicalState.copy(activeSaltoKey = saltoKeyIdentifier))
        }
    }

    private fun saltoViewPressed() {
        // view is read first, so pressing after the view is gone throws FatalError.
        val parentView = view ?: throw FatalError("Unable to retrieve Parent View")
        // Presses do nothing while the key is expired or the panel shows its error text. In those
        // states bindSaltoKeyView has already replaced the open-door label.
        if (mViewState.activeKeyExpired || mViewState.saltoViewState == SaltoViewState.SHOWN_WITH_ERROR) {
            return
        }
        // Panel and site button stay disabled until onSaltoAccessCompleted re-enables them, so a
        // second attempt cannot start while one is running.
        mSaltoView.setEnabled(false)
        mSaltoChangeSiteButton.isEnabled = false
        // The panel is clickable only while visible. bindSaltoKeyView makes it visible only in
        // SHOWN_WITH_ERROR, which returned above, or in SHOWN with a non-null key, so the cast
        // holds whenever a press gets here.
        val saltoKeyIdentifier = mLogicalState.activeSaltoKey as SaltoKeyIdentifier

        val builder =  AlertDialog.Builder(mActivity)
        val inflater = layoutInflater
        mSaltoTipLayout = inflater.inflate(R.layout.popup_salto, mView,false)
        val phoneImage: ImageView? = mSaltoTipLayout?.findViewById(R.id.salto_popup_phone)
        mSaltoProgressBar = mSaltoTipLayout?.findViewById(R.id.salto_progress_bar)
        mSaltoPopupText = mSaltoTipLayout?.findViewById(R.id.salto_popup_text)
        // The phone animation starts 500 ms after the popup appears. onPeripheralFound later fades
        // the text out and the progress bar in.
        val phoneAnimation: Animator = AnimatorInflater.loadAnimator(getContext(),R.animator.salto_phone_popup)
        phoneAnimation.setTarget(phoneImage)
        phoneAnimation.startDelay = 500
        phoneAnimation.start()

        builder.setView(mSaltoTipLayout)
        mSaltoTipAlertDialog = builder.show()
        // The popup's height is set to 70% of the parent view's height after show. Example: a
        // parent 1600 px tall gives 1120 px.
        mSaltoTipLayout?.layoutParams?.height = (parentView.height * 0.7).toInt()
        // Not cancellable, so the popup closes only through onSaltoAccessCompleted, which also
        // re-enables the panel. A user dismiss would leave the panel disabled.
        mSaltoTipAlertDialog?.setCancelable(false)

        mSaltoLabel.text = getString(R.string.opening)
        mMobileAccessSdk.startOpeningSaltoDoor(saltoKeyIdentifier, this)
    }

    /**
     * The home item toggles the scan flag and stores it in preferences, so the reload in onResume
     * keeps the choice. setLogicalState then reaches the SDK through bindScanning, and homeIconId
     * follows the new flag.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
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
        // Teardown runs only when the activity is finishing; a retained instance otherwise keeps
        // its listeners. Scanning is stopped explicitly only when the user had switched it off.
        // When the user wanted it on, it is left running in the SDK.
        if (mActivity.isFinishing) {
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
        val bleStatus = mLogicalState.bleStatus.copy(isPermitted = mPreferences.isBluetoothEnabledInApp)
        val nfcStatus = mLogicalState.nfcStatus.copy(isPermitted = mPreferences.isNfcAutoconnectEnabled)
        val backgroundNfcDismissed = mPreferences.isBackgroundScanningTipDismissed
        // Location counts as capable on API 30 and lower, and on newer versions only when the scan
        // mode allows background scanning. Example: API 31 with FOREGROUND_ONLY gives false, and
        // computeMissingServicesPermissions then lists no location rows at all.
        val locationStatus = mLogicalState.locationStatus.copy(isCapable = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R ||
                                                                                    mPreferences.bluetoothScanMode != BluetoothScanMode.FOREGROUND_ONLY))
        // Background location counts as enabled exactly when the scan mode is not FOREGROUND_ONLY.
        // Choosing foreground-only in the background-location popup therefore removes that row.
        val backgroundLocationStatus = mLogicalState.backgroundLocationStatus.copy(isEnabled = (mPreferences.bluetoothScanMode != BluetoothScanMode.FOREGROUND_ONLY))

        // Goes through setLogicalState like every event, so preference changes made by popups, by
        // the settings screens or by other screens reach the views on the next call or on
        // onResume.
        setLogicalState(state.copy(shouldBeScanning = shouldBeScanning, bluetoothScanMode = bluetoothScanMode,
                                   bleStatus = bleStatus, nfcStatus = nfcStatus, backgroundTipDismissed = backgroundNfcDismissed,
                                   locationStatus = locationStatus, backgroundLocationStatus = backgroundLocationStatus))
    }

    /**
     * Order matters: the new state is stored before any bind runs, because binds and their click
     * handlers read mLogicalState. SDK scanning and the connecting subject are updated before the
     * views are rebuilt from the same state.
     */
    private fun setLogicalState(newState: LogicalState) {
        val oldLogicalState = mLogicalState
        mLogicalState = newState
        // forceUpdate is true for the first call only, which forces every bind step below and the
        // SDK scan call on.
        val forceUpdate = mFirstBind
        mFirstBind = false

        bindScanning(oldLogicalState, newState, forceUpdate)
        bindConnectingStateChanges(oldLogicalState, newState, forceUpdate)

        updateViewState(oldLogicalState, newState, forceUpdate)
    }

    /**
     * The view state is rebuilt from the whole new state and the current reader list. Each bind
     * compares only its own fields, so a state change touching none of them redraws nothing.
     */
    private fun updateViewState(old: LogicalState, state: LogicalState, forceUpdate: Boolean) {
        val oldViewState = mViewState
        val newViewState = buildViewState(old, state, mDisplayedReaders)
        mViewState = newViewState
        bindRecyclerView(oldViewState, newViewState, forceUpdate)
        bindBackgroundNfcTip(oldViewState, newViewState, forceUpdate)
        bindScanningDisabledFeedback(oldViewState, newViewState, forceUpdate)
        bindPermissionMessages(oldViewState, newViewState, forceUpdate)
        bindUserMessage(oldViewState, newViewState, forceUpdate)
        bindSaltoKeyView(oldViewState, newViewState, forceUpdate)
    }

    /**
     * Registration happens once per instance. onDestroy removes the listeners only when the
     * activity finishes, so a retained instance does not register twice after a configuration
     * change.
     */
    override fun onStart() {
        super.onStart()
        if (!mInitialised) {
            mMobileAccessSdk.addSdkStateListener(this)
            mMobileAccessSdk.addSdkFeatureStateListener(this)
            mMobileAccessSdk.addAutomaticAccessListener(this)
            mMobileAccessSdk.addReaderUpdateListener(this)
            mMobileAccessSdk.addSaltoUpdateListener(this)
            mInitialised = true
        }
    }

    /**
     * Redraws only when one of the four panel fields changed. SHOWN_WITH_ERROR shows the error
     * label and hides the site button. SHOWN shows either the expired or the open-door label, and
     * shows the site button only with more than one key. Example: two keys, not expired gives the
     * open-door label with the button visible.
     */
    private fun bindSaltoKeyView(old: ViewState, state: ViewState, forceUpdate: Boolean) {
        if (!forceUpdate
            && old.saltoViewState == state.saltoViewState
            && old.activeSaltoKey == state.activeSaltoKey
            && old.saltoKeys == state.saltoKeys
            && old.activeKeyExpired == state.activeKeyExpired
        ) {
            return
        }

        when {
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
                mSaltoChangeSiteButton.visibility = if (state.saltoKeys.size > 1) View.VISIBLE else View.GONE
            }

            else -> {
                mSaltoView.visibility = View.GONE
            }
        }
    }

    /**
     * Calls the SDK only when the flag changes or on the forced first bind, so repeated state
     * updates do not restart scanning.
     */
    private fun bindScanning(old: LogicalState, state: LogicalState, forceUpdate: Boolean) {
        if (forceUpdate || old.shouldBeScanning != state.shouldBeScanning) {
            mMobileAccessSdk.setScanning(state.shouldBeScanning)
        }
    }

    /**
     * Publishes to the subject only on change (or on the forced first bind). Reader rows
     * subscribed through setActionsButtonEnabledObservable therefore receive each transition once.
     */
    private fun bindConnectingStateChanges(old: LogicalState, state: LogicalState, forceUpdate: Boolean) {
        if (forceUpdate || old.isConnecting != state.isConnecting) {
            mConnectingStateChanges.onNext(state.isConnecting)
        }
    }

    /**
     * On each change the old tip view is removed and, when needed, a new one is inflated and
     * placed above salto_view_wrapper. Without a context nothing happens. The close button stores
     * the dismissal and sets backgroundTipDismissed, which buildViewState turns into a hidden tip.
     */
    private fun bindBackgroundNfcTip(old: ViewState, state: ViewState, forceUpdate: Boolean) {
        if (!forceUpdate && old.backgroundHintTipVisible == state.backgroundHintTipVisible) {
            return
        }
        val context = context ?: return
        val layout = mView.findViewById<LinearLayout>(R.id.salto_view_wrapper)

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
            params.addRule(RelativeLayout.ABOVE, layout.id)
            params.addRule(RelativeLayout.ALIGN_PARENT_END)
            params.setMargins(padding, 0, padding, padding)

            mView.addView(tipView, params)

            val button = tipView.findViewById<ImageButton>(R.id.xButton)

            mTipView = tipView

            button.setOnClickListener {
                mPreferences.isBackgroundScanningTipDismissed = true
                setLogicalState(
                    mLogicalState.copy(
                        backgroundTipDismissed = true
                    )
                )
            }
        }
    }

    /**
     * Only switches visibility; the rows themselves are kept current by the adapter calls
     * elsewhere.
     */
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

    /**
     * The feedback view is inflated 100 ms later on the main looper. The delayed block rechecks
     * the current mViewState, so quickly switching scanning back on inside that window inflates
     * nothing. Tapping the inflated container turns scanning back on and stores that.
     */
    private fun bindScanningDisabledFeedback(old: ViewState, state: ViewState, forceUpdate: Boolean) {
        if (!forceUpdate && old.scanningDisabledFeedbackVisible == state.scanningDisabledFeedbackVisible) {
            return
        }

        if (state.scanningDisabledFeedbackVisible) {
            mActivity.setHomeIndicator(R.drawable.ic_refresh_devices_orange)
            Handler(Looper.getMainLooper()).postDelayed({
                if (!mViewState.scanningDisabledFeedbackVisible) {
                    return@postDelayed
                }
                val layoutInflater = mActivity.layoutInflater
                layoutInflater.inflate(R.layout.view_scanning_disabled, mFeedbackContainer)
                mFeedbackContainer.visibility = View.VISIBLE
                mFeedbackContainer.findViewById<LinearLayout>(R.id.scanningDisabledContainer).setOnClickListener {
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
            // Removes the inflated feedback container, if any, and hides the feedback area. The
            // home icon goes back to the stop drawable in either case.
            mActivity.setHomeIndicator(R.drawable.ic_stop_scan)
            mFeedbackContainer.findViewById<View>(R.id.scanningDisabledContainer)?.let {
                mFeedbackContainer.removeView(it)
                mFeedbackContainer.visibility = View.GONE
            }
        }
    }

    /**
     * Any change in the missing list reloads the whole table, since section 0's row count and
     * every row's content come from that list.
     */
    private fun bindPermissionMessages(old: ViewState, state: ViewState, forceUpdate: Boolean) {
        if (!forceUpdate && old.missingServicesPermissions == state.missingServicesPermissions) {
            return
        }
        mTableAdapter.notifyDataSetChanged()
    }

    /**
     * Mirrors bindScanningDisabledFeedback with a 100 ms delay. The delayed block skips when the
     * current message has turned null, but sets the text from the message captured at bind time,
     * not from the current one.
     */
    private fun bindUserMessage(old: ViewState, state: ViewState, forceUpdate: Boolean) {
        if (!forceUpdate && old.userMessage == state.userMessage) {
            return
        }
        if (state.userMessage != null) {
            Handler(Looper.getMainLooper()).postDelayed({
                val context = context ?: return@postDelayed
                if (mViewState.userMessage == null) {
                    return@postDelayed
                }
                val layoutInflater = mActivity.layoutInflater
                layoutInflater.inflate(R.layout.view_user_feedback, mFeedbackContainer)
                mFeedbackContainer.visibility = View.VISIBLE
                mFeedbackContainer.findViewById<TextView>(R.id.feedbackTextView).text = context.getString(state.userMessage)
            }, 100)
        } else {
            // A null message removes the inflated feedback container and hides the area. If the
            // delayed inflate has not run yet, its recheck of mViewState stops it.
            mFeedbackContainer.findViewById<View>(R.id.userFeedbackContainer)?.let {
                mFeedbackContainer.removeView(it)
                mFeedbackContainer.visibility = View.GONE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Automatic access is turned back on on every resume except while the door actions dialog
        // is showing.
        if (!isActionsDialogShowing()) {
            mMobileAccessSdk.setAutomaticAccessEnabled(true)
        }
        // Reloads preferences on every resume, so changes made on the settings screens or other
        // screens take effect when returning here.
        loadPreferencesForLogicalState()
    }

    /**
     * An NFC-discovered reader first removes every shown reader with the same name, then is
     * appended. Example: shown names [X, Y, X] and an NFC reader named X: both Xs go, the table
     * reloads, the list becomes [Y, X'] and row 1 is inserted. A non-NFC reader whose name is
     * already shown is ignored.
     */
    private fun addBluetoothDevice(state: LogicalState, reader : ReaderAttributes) {
        Util.verifyMainThread()
        // An NFC-discovered reader replaces any displayed reader with the same name
        var rowsAreUnbound = false
        // The i-- after removeAt re-examines the index that the next element has just shifted
        // into, so adjacent duplicates are not skipped.
        if (reader.isNfcDiscovery) {
            var i = 0
            while (i < mDisplayedReaders.size) {
                val displayedReader = mDisplayedReaders[i]
                if (displayedReader.name == reader.name) {
                    rowsAreUnbound = true
                    mDisplayedReaders.removeAt(i)
                    i--
                }
                i++
            }
            // Removed rows are not notified one by one, so the table reloads before the insert.
            if (rowsAreUnbound) mTableAdapter.notifyDataSetChanged()
        }

        for (displayedReader in mDisplayedReaders) {
            if (displayedReader.name == reader.name) {
                if (rowsAreUnbound) {
                    setLogicalState(state.copy(displayedReadersVersion = state.displayedReadersVersion + 1))
                }
                return
            }
        }

        mDisplayedReaders.add(reader)
        // The reader was just appended, so this is the last index. indexOf uses equals and would
        // report an earlier index if an equal entry were already present.
        val position = mDisplayedReaders.indexOf(reader)

        // now bump the version
        setLogicalState(state.copy(displayedReadersVersion = state.displayedReadersVersion + 1))
        // The version bump comes before the insert notification. buildViewState then already sees
        // the non-empty list, and the no-nearby-devices message is cleared in the same pass.
        mTableAdapter.insertItemAtIndexPath(RecyclerViewTableAdapter.IndexPath(position, READERS_SECTION))
    }

    /**
     * Matches by id rather than name. A known reader is updated in place and only its visible row
     * is touched directly; a new id falls through to addBluetoothDevice with its name rules.
     * Example: two permission rows and the reader at index 3 gives adapter position 5, checked
     * against the visible range.
     */
    private fun addOrUpdateBluetoothDevice(state: LogicalState, handle : ReaderAttributes) {
        Util.verifyMainThread()
        if (!mDisplayedReaders.isEmpty()) {
            for (i in 0 until mDisplayedReaders.size) {
                val item = mDisplayedReaders[i]
                if (item.id == handle.id) {
                    // a reader just changed its properties
                    // 1. Update the underlying data
                    mDisplayedReaders[i] = handle
                    // 2. Update the reader name and reader distance view (if the cell is currently on)
                    val layoutManager = mRecyclerView.layoutManager as GridLayoutManager
                    val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    // Reader rows come after the section 0 permission rows in adapter positions.
                    val position = i + numberOfRowsInSection(mRecyclerView, SERVICES_PERMISSIONS_SECTION)
                    // An off-screen row has no view to patch. The model change is picked up when
                    // the row is next bound, and the version bump still recomputes the view state.
                    if (position < firstVisibleItem || position > lastVisibleItem) {
                        // Our view isn't visible, so there is no view to update
                        setLogicalState(state.copy(displayedReadersVersion = state.displayedReadersVersion + 1))
                        return
                    }
                    // the cell is on, update the title and proximity text to reflect any new data for this, existing, reader
                    val viewToUpdate = layoutManager.findViewByPosition(position)
                    // Only the name and distance are patched here, so the row's connecting or
                    // decision state is left as it is instead of being rebound.
                    if (viewToUpdate != null) {
                        val vh = mRecyclerView.getChildViewHolder(viewToUpdate)
                        if (vh is ReaderRowViewHolder) {
                            vh.setReaderName(handle.name)
                            vh.setReaderDistance(handle.readerDistance)
                        }
                    }
                    setLogicalState(state.copy(displayedReadersVersion = state.displayedReadersVersion + 1))
                    return
                }
            }
        }
        addBluetoothDevice(state, handle)
    }

    /**
     * A reader not in the list is ignored. Otherwise any running animation on its visible row is
     * cancelled, the entry removed, the version bumped, and the adapter told about the same index
     * in section 1. The version bump recomputes the no-nearby-devices message before the removal
     * notification.
     */
    private fun removeBluetoothDevice(state: LogicalState, reader : Reader) {
        Util.verifyMainThread()
        // find the displayed row for this reader by id
        var index = -1
        for (i in 0 until mDisplayedReaders.size) {
            if (mDisplayedReaders[i].id == reader.id) {
                index = i
                break
            }
        }
        if (index == -1) // if we removed a device we didn't care about
            return
        // The adapter position is the reader index plus the current section 0 row count, the same
        // offset addOrUpdateBluetoothDevice uses.
        val cell = mRecyclerView.layoutManager?.findViewByPosition(index + numberOfRowsInSection(mRecyclerView, SERVICES_PERMISSIONS_SECTION))
        val viewHolder = if (cell != null) mRecyclerView.getChildViewHolder(cell) else null
        if (viewHolder is ReaderRowViewHolder)
            viewHolder.cancelAnimation()

        mDisplayedReaders.removeAt(index)
        setLogicalState(state.copy(displayedReadersVersion = state.displayedReadersVersion + 1))
        mTableAdapter.removeItemAtIndexPath(RecyclerViewTableAdapter.IndexPath(index, READERS_SECTION))
    }

    /**
     * Walks the attached child views by index, up to the reader count, and stops at the first
     * missing child. Permission rows are skipped by the type check, so only visible reader rows
     * have their animations cancelled.
     */
    private fun cancelAllAnimations() {
        for (i in 0 until mDisplayedReaders.size) {
            val itemView = mRecyclerView.getChildAt(i) ?: break
            if (mRecyclerView.getChildViewHolder(itemView) is ReaderRowViewHolder) {
                val vh = mRecyclerView.getChildViewHolder(itemView) as ReaderRowViewHolder
                vh.cancelAnimation()
            }
        }
    }

//
// ** Permissions **
//

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        // Handle the result of a permissions dialog
        val results = permissions.asSequence().zip(grantResults.asSequence()).toMap()
        // Results are zipped into a map from permission name to grant result. Each branch restarts
        // scanning on success, shows a rationale alert when the system still allows asking, and
        // otherwise records the refusal and reloads the table so rows can switch to their settings
        // variant.
        when (requestCode) {
            PERMISSION_REQUEST_COARSE_LOCATION -> {
                if (results[Manifest.permission.ACCESS_COARSE_LOCATION] == PackageManager.PERMISSION_GRANTED) {
                    // Setting the flag to false and then true makes bindScanning call
                    // setScanning(false) then setScanning(true), restarting the scan with the new
                    // permission. The stored preference is left untouched.
                    if (mLogicalState.shouldBeScanning) {
                        setLogicalState(mLogicalState.copy(shouldBeScanning = false))
                        setLogicalState(mLogicalState.copy(shouldBeScanning = true))
                    }
                    return
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    mUiHelper.showSimpleAlert(getString(R.string.location_denied_rejected_title), getString(R.string.location_denied_rejected_text))
                } else {
                    // denied, don't show rationale
                    mPreferences.isLocationPermissionRefused = true
                    mTableAdapter.notifyDataSetChanged()
                }
            }
            PERMISSION_REQUEST_FINE_LOCATION -> {
                // From API 31 both coarse and precise location must be granted. Example: coarse
                // granted, fine denied but still askable gives the precise-location alert; fine
                // denied and not askable marks location as refused.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val haveLocationPermission = results[Manifest.permission.ACCESS_COARSE_LOCATION] == PackageManager.PERMISSION_GRANTED
                    val havePreciseLocationPermission = results[Manifest.permission.ACCESS_FINE_LOCATION] == PackageManager.PERMISSION_GRANTED
                    if (haveLocationPermission && havePreciseLocationPermission) {
                        if (mLogicalState.shouldBeScanning) {
                            setLogicalState(mLogicalState.copy(shouldBeScanning = false))
                            setLogicalState(mLogicalState.copy(shouldBeScanning = true))
                        }
                        return
                    }
                    // explain only if every missing permission may still be asked for again
                    if ((haveLocationPermission || ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION))
                        && (havePreciseLocationPermission || ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_FINE_LOCATION))) {
                        mUiHelper.showSimpleAlert(getString(R.string.precise_location_denied_rejected_title), getString(R.string.precise_location_denied_rejected_text))
                    } else {
                        mPreferences.isLocationPermissionRefused = true
                        mTableAdapter.notifyDataSetChanged()
                    }
                } else {
                    if (results[Manifest.permission.ACCESS_FINE_LOCATION] == PackageManager.PERMISSION_GRANTED) {
                        if (mLogicalState.shouldBeScanning) {
                            setLogicalState(mLogicalState.copy(shouldBeScanning = false))
                            setLogicalState(mLogicalState.copy(shouldBeScanning = true))
                        }
                        return
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        mUiHelper.showSimpleAlert(getString(R.string.location_denied_rejected_title), getString(R.string.location_denied_rejected_text))
                    } else {
                        // denied, don't show rationale
                        mPreferences.isLocationPermissionRefused = true
                        mTableAdapter.notifyDataSetChanged()
                    }
                }
            }
            // Only reachable from API 31. Either permission granted counts as success and restarts
            // scanning.
            PERMISSION_REQUEST_BLUETOOTH_CONNECT -> {
                Util.assert(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                // The grant of either Bluetooth permission alone is enough for this branch to
                // restart scanning.
                val haveSDKScanPermission = results[Manifest.permission.BLUETOOTH_CONNECT] == PackageManager.PERMISSION_GRANTED || results[Manifest.permission.BLUETOOTH_SCAN] == PackageManager.PERMISSION_GRANTED
                if (haveSDKScanPermission) {
                    if (mLogicalState.shouldBeScanning) {
                        setLogicalState(mLogicalState.copy(shouldBeScanning = false))
                        setLogicalState(mLogicalState.copy(shouldBeScanning = true))
                    }
                    return
                }
                // Scan and connect refusals are recorded separately. The
                // NO_BLUETOOTH_SCAN_PERMISSION row reads both flags to choose between asking again
                // and opening app settings.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.BLUETOOTH_SCAN)) {
                    mPreferences.isBluetoothScanPermissionRefused = true
                }
                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.BLUETOOTH_CONNECT)) {
                    mUiHelper.showSimpleAlert(getString(R.string.bluetooth_connect_denied_rejected_title), getString(R.string.bluetooth_connect_denied_rejected_text))
                } else {
                    mPreferences.isBluetoothConnectPermissionRefused = true
                    mTableAdapter.notifyDataSetChanged()
                }
            }
            PERMISSION_REQUEST_BACKGROUND_LOCATION -> {
                Util.assert(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                if (results[Manifest.permission.ACCESS_BACKGROUND_LOCATION] == PackageManager.PERMISSION_GRANTED) {
                    if (mLogicalState.shouldBeScanning) {
                        setLogicalState(mLogicalState.copy(shouldBeScanning = false))
                        setLogicalState(mLogicalState.copy(shouldBeScanning = true))
                    }
                    return
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    val deniedStringRes = if (mLogicalState.nfcStatus.isCapable)
                        R.string.location_always_denied_explanation_have_nfc_text
                    else
                        R.string.location_always_denied_explanation_no_nfc_text
                    mUiHelper.showSimpleAlert(getString(R.string.location_denied_rejected_title), getString(deniedStringRes))
                } else {
                    // denied, don't show rationale
                    mPreferences.isLocationPermissionRefused = true
                    mTableAdapter.notifyDataSetChanged()
                }
            }
            else -> {
                // Every request code this class sends has a branch above, so any other code is
                // treated as unrecoverable.
                throw FatalError("Unhandled onRequestPermissionsResult")
            }
        }
    }

// RecyclerViewTableAdapterInterface
    override fun registerViewHolders(recyclerView: RecyclerView, adapter: RecyclerViewTableAdapter) {
        // Section 1 uses reader rows and section 0 image-button permission rows. The casts in
        // bindViewHolderForRowAtIndexPath depend on this pairing.
        adapter.registerViewHolderForSection(
            R.layout.viewholder_reader_row,
            ::ReaderRowViewHolder,
            READERS_SECTION
        )
        adapter.registerViewHolderForSection(
            R.layout.viewholder_image_button_row,
            ::PermissionsRowViewHolder,
            SERVICES_PERMISSIONS_SECTION
        )
    }

    /**
     * Rows are bound from mViewState and mDisplayedReaders, the same sources numberOfRowsInSection
     * counts. Section 0 row n shows missingServicesPermissions[n], and section 1 row n shows
     * mDisplayedReaders[n].
     */
    override fun bindViewHolderForRowAtIndexPath(
        recyclerView: RecyclerView,
        holder: RecyclerView.ViewHolder,
        indexPath: RecyclerViewTableAdapter.IndexPath
    ) {
        val section = indexPath.section
        val row = indexPath.row
        val viewState = mViewState
        when (section) {
            SERVICES_PERMISSIONS_SECTION -> {
                val cell = holder as PermissionsRowViewHolder
                // The explain popup's default second button switches Bluetooth off in the app.
                // After the reload, computeMissingServicesPermissions collapses the rows to
                // BLUETOOTH_DISABLED_IN_APP, or to the NFC-only notice when NFC works.
                val defaultExplainButtonText = getString(R.string.ble_off_deny_button_text)
                val defaultExplainButtonAction = {
                    setBluetoothEnabledInApp(false, mPreferences, mMobileAccessSdk)
                    loadPreferencesForLogicalState()
                }
                // Only the states handled below set text and buttons. Any other value leaves the
                // recycled holder as it was last bound, apart from the header handling after the
                // when.
                when (viewState.missingServicesPermissions[row]) {
                    ServicesPermissionsState.NO_BLUETOOTH_SERVICE -> {
                        val enableButtonTitle = getString(R.string.ble_off_enable_button_text)
                        val enableButtonAction = {
                            startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                        }
                        cell.setImage(R.mipmap.ic_bluetooth)
                        cell.setText(getString(R.string.ble_off_title))
                        cell.setEnableButtonText(enableButtonTitle)
                        cell.setEnableButtonListener { enableButtonAction() }
                        cell.setExplainButtonListener { showExplanationPopup(getString(R.string.ble_off_explain_modal_title), getString(R.string.ble_off_explain_modal_message), enableButtonTitle, enableButtonAction, defaultExplainButtonText, defaultExplainButtonAction) }
                    }
                    ServicesPermissionsState.NO_NFC_SERVICE -> {
                        cell.setImage(R.mipmap.ic_nfc_black)
                        val enableButtonTitle = getString(R.string.nfc_off_enable_button_text)
                        cell.setText(getString(R.string.nfc_off_title))
                        cell.setEnableButtonText(enableButtonTitle)
                        // The auto-connect preference is turned on before leaving for NFC
                        // settings, so NFC is used as soon as the user switches it on. If no
                        // activity resolves the settings intent, an alert is shown instead of
                        // starting it.
                        val enableButtonAction = {
                            val nfcSettingsIntent = Intent()
                            nfcSettingsIntent.action = Settings.ACTION_NFC_SETTINGS

                            // Also set the ACC Nfc auto-connect preference as on for when NFC is enabled.
                            mPreferences.isNfcAutoconnectEnabled = true

                            if (nfcSettingsIntent.resolveActivity(mActivity.packageManager) != null) {
                                startActivity(nfcSettingsIntent)
                            } else {
                                LOG.info("No application available to handle requested action of ACTION_NFC_SETTINGS.")

                                val title = getString(R.string.nfc_open_settings_title)
                                val message = getString(R.string.nfc_open_settings_message)
                                mUiHelper.showSimpleAlert(title, message)
                            }
                        }
                        // Turning auto-connect off sets nfcStatus.isPermitted to false on reload.
                        // NO_NFC_SERVICE needs isPermitted, so the row disappears.
                        val explainButtonAction = {
                            // Also set the ACC Nfc auto-connect preference as off for when NFC is enabled.
                            mPreferences.isNfcAutoconnectEnabled = false
                            mMobileAccessSdk.setIsNfcPreferred(false)
                            loadPreferencesForLogicalState()
                        }
                        cell.setEnableButtonListener { enableButtonAction() }
                        cell.setExplainButtonListener { showExplanationPopup(getString(R.string.nfc_off_explain_modal_title), getString(R.string.nfc_off_explain_modal_message), enableButtonTitle, enableButtonAction, getString(R.string.nfc_off_deny_button_text), explainButtonAction) }
                    }
                    // The explain popup's second button depends on NFC. Without NFC hardware there
                    // is only the Bluetooth enable button. With NFC off, the second button opens
                    // NFC settings. With NFC on, the second button turns NFC auto-connect on in
                    // preferences and the SDK.
                    ServicesPermissionsState.BLUETOOTH_DISABLED_IN_APP -> {
                        cell.setImage(R.mipmap.ic_bluetooth)
                        cell.setText(getString(R.string.ble_off_title))
                        val enableButtonTitle = getString(R.string.ble_off_enable_button_text)
                        val enableButtonAction = {
                            setBluetoothEnabledInApp(true, mPreferences, mMobileAccessSdk)
                            loadPreferencesForLogicalState()
                        }
                        cell.setEnableButtonText(enableButtonTitle)
                        cell.setEnableButtonListener { enableButtonAction() }
                        if (!mLogicalState.nfcStatus.isCapable) {
                            cell.setExplainButtonListener { showExplanationPopup(getString(R.string.ble_off_explain_modal_title), getString(R.string.ble_off_explain_modal_message), enableButtonTitle, enableButtonAction) }
                        } else if (!mLogicalState.nfcStatus.isEnabled) {
                            val enableButton2Title = getString(R.string.nfc_off_enable_button_text)
                            val enableButton2Action = {
                                val nfcSettingsIntent = Intent()
                                nfcSettingsIntent.action = Settings.ACTION_NFC_SETTINGS

                                // Also set the ACC Nfc auto-connect preference as on for when NFC is enabled.
                                mPreferences.isNfcAutoconnectEnabled = true

                                if (nfcSettingsIntent.resolveActivity(mActivity.packageManager) != null) {
                                    startActivity(nfcSettingsIntent)
                                } else {
                                    LOG.info("No application available to handle requested action of ACTION_NFC_SETTINGS.")

                                    val title = getString(R.string.nfc_open_settings_title)
                                    val message = getString(R.string.nfc_open_settings_message)
                                    mUiHelper.showSimpleAlert(title, message)
                                }
                            }
                            cell.setExplainButtonListener {
                                showExplanationPopup(getString(R.string.ble_off_explain_modal_title),
                                        getString(R.string.ble_off_explain_modal_message),
                                        enableButtonTitle,
                                        enableButtonAction,
                                        enableButton2Title,
                                        enableButton2Action)
                            }
                        } else {
                            val enableButton2Title = getString(R.string.nfc_off_enable_button_text)
                            val enableButton2Action = {
                                mPreferences.isNfcAutoconnectEnabled = true
                                mMobileAccessSdk.setIsNfcPreferred(true)
                                loadPreferencesForLogicalState()
                            }
                            cell.setExplainButtonListener {
                                showExplanationPopup(getString(R.string.ble_off_explain_modal_title),
                                        getString(R.string.ble_off_explain_modal_message),
                                        enableButtonTitle,
                                        enableButtonAction,
                                        enableButton2Title,
                                        enableButton2Action)
                            }
                        }
                    }
                    ServicesPermissionsState.NO_BLUETOOTH_BUT_NFC_ENABLED -> {
                        cell.setImage(R.mipmap.ic_nfc_black)
                        // The notice has no buttons. Its text depends only on whether any keys are
                        // known.
                        if (!mLogicalState.saltoKeys.isEmpty()) {
                            cell.setText(getString(R.string.notice_bluetooth_disabled_nfc_enabled_with_salto))
                        } else {
                            cell.setText(getString(R.string.notice_bluetooth_disabled_nfc_enabled))
                        }

                        cell.hideEnableButton()
                        cell.hideExplainButton()
                    }
                    ServicesPermissionsState.NO_LOCATION_SERVICE -> {
                        cell.setImage(R.mipmap.ic_location)
                        val enableButtonTitle = getString(R.string.location_off_enable_button_text)
                        cell.setText(getString(R.string.location_off_title))
                        cell.setEnableButtonText(enableButtonTitle)
                        val enableButtonAction = { startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
                        cell.setEnableButtonListener { enableButtonAction() }
                        cell.setExplainButtonListener { showExplanationPopup(getString(R.string.location_off_explain_modal_title), getString(R.string.location_off_explain_modal_message), enableButtonTitle, enableButtonAction, defaultExplainButtonText, defaultExplainButtonAction) }
                    }
                    ServicesPermissionsState.NO_BLUETOOTH_SCAN_PERMISSION, ServicesPermissionsState.NO_BLUETOOTH_CONNECT_PERMISSION -> {
                        // True when the permission was refused and the system prompt will no longer be shown.
                        val showScanRationale = !ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.BLUETOOTH_SCAN) && mPreferences.isBluetoothScanPermissionRefused
                        // By De Morgan this equals not-askable and refused, the same form as
                        // showScanRationale, applied to the connect permission.
                        val showConnectRationale = !(ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.BLUETOOTH_CONNECT) || !mPreferences.isBluetoothConnectPermissionRefused)

                        cell.setImage(R.mipmap.ic_permissions)
                        cell.setText(getString(R.string.bluetooth_connect_denied_title))

                        val enableButtonTitle: String
                        val enableButtonAction: () -> Unit
                        // When the scan permission was refused and can no longer be asked for, the
                        // button opens the app details settings page. Otherwise
                        // BluetoothPermissionGrantAction is used, with its first flag always true
                        // in this branch and its second flag the negation of showConnectRationale.
                        if (showScanRationale) {
                            enableButtonTitle = getString(R.string.bluetooth_connect_denied_enable_button_system_settings_text)
                            enableButtonAction = {
                                // The permission can only be granted from the application settings.
                                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                val uri = Uri.fromParts("package", mActivity.packageName, null)
                                intent.data = uri
                                startActivity(intent)
                            }
                        } else {
                            enableButtonTitle = getString(R.string.bluetooth_connect_denied_enable_button_text)
                            enableButtonAction = BluetoothPermissionGrantAction(!showScanRationale, !showConnectRationale, this)
                        }
                        cell.setEnableButtonText(enableButtonTitle)
                        cell.setEnableButtonListener { enableButtonAction() }
                        cell.setExplainButtonListener { showExplanationPopup(getString(R.string.bluetooth_connect_denied_explain_modal_title), getString(R.string.bluetooth_connect_denied_explain_modal_message), enableButtonTitle, enableButtonAction, defaultExplainButtonText, defaultExplainButtonAction) }
                    }
                    ServicesPermissionsState.NO_LOCATION_PERMISSION -> {
                        val showRationale: Boolean
                        // showRationale chooses between asking in the app and sending the user to
                        // system settings. From API 31 it depends on the fine-location rationale
                        // first, then on coarse. On API 29 to 30 it depends on the fine rationale,
                        // and below that on the coarse one. In every case it falls back to whether
                        // a refusal has been recorded.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // Are we prompting about precise location?
                            showRationale = if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                                // The user has denied the fine location permission at least once.
                                val hasDeniedCoarse = (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                                        Manifest.permission.ACCESS_COARSE_LOCATION)
                                        || !mPreferences.isLocationPermissionRefused)
                                hasDeniedCoarse
                            } else {
                                !mPreferences.isLocationPermissionRefused
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            showRationale = (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                                    || !mPreferences.isLocationPermissionRefused)
                        } else {
                            showRationale = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) || !mPreferences.isLocationPermissionRefused
                        }

                        cell.setImage(R.mipmap.ic_permissions)
                        // From API 31 the texts ask for precise location, matching the
                        // fine-plus-coarse check in onRequestPermissionsResult.
                        val precise = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        if (precise) {
                            cell.setText(getString(R.string.precise_location_denied_title))
                        } else {
                            cell.setText(getString(R.string.location_denied_title))
                        }
                        val enableButtonTitle = if (precise) {
                            if (showRationale) {
                                getString(R.string.precise_location_denied_enable_button_text)
                            } else {
                                getString(R.string.precise_location_denied_enable_button_system_settings_text)
                            }
                        } else {
                            if (showRationale) {
                                getString(R.string.location_denied_enable_button_text)
                            } else {
                                getString(R.string.location_denied_enable_button_system_settings_text)
                            }
                        }
                        cell.setEnableButtonText(enableButtonTitle)
                        // The same flag that picked the button text is passed to the action, so
                        // the label and the behaviour agree.
                        val enableButtonAction = LocationPermissionGrantAction(showRationale, this)
                        val title = if (precise) {
                            getString(R.string.precise_location_denied_title)
                        } else {
                            getString(R.string.location_denied_title)
                        }
                        val explain = if (precise) {
                            getString(R.string.precise_location_denied_explanation_text)
                        } else {
                            getString(R.string.location_denied_explanation_text)
                        }
                        cell.setEnableButtonListener { enableButtonAction() }
                        cell.setExplainButtonListener { showExplanationPopup(title, explain, enableButtonTitle, enableButtonAction, defaultExplainButtonText, defaultExplainButtonAction) }
                    }
                    // Only reachable from API 29, since onStateChanged sets background location
                    // capable from there. While asking is allowed, the button requests the
                    // permission with PERMISSION_REQUEST_BACKGROUND_LOCATION; otherwise it opens
                    // the app details settings.
                    ServicesPermissionsState.NO_BACKGROUND_LOCATION_PERMISSION -> {
                        Util.assert(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                        val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) || !mPreferences.isLocationPermissionRefused
                        val precise = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

                        cell.setImage(R.mipmap.ic_permissions)
                        if (precise) {
                            cell.setText(getString(R.string.precise_location_always_denied_title))
                        } else {
                            cell.setText(getString(R.string.location_always_denied_title))
                        }
                        val enableButtonTitle = when {
                            showRationale -> when {
                                precise -> getString(R.string.precise_location_always_denied_enable_button_text)
                                else -> getString(R.string.location_always_denied_enable_button_text)
                            }
                            else -> if (precise) {
                                getString(R.string.precise_location_always_denied_enable_button_system_settings_text)
                            } else {
                                getString(R.string.location_always_denied_enable_button_system_settings_text)
                            }
                        }
                        cell.setEnableButtonText(enableButtonTitle)
                        val enableButtonAction = when {
                            showRationale -> {
                                // The user has only denied the location permission once, or never.
                                val permissionToRequest = Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                val action = {
                                    Util.assert(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                                    requestPermissions(Array(1) { permissionToRequest }, PERMISSION_REQUEST_BACKGROUND_LOCATION)
                                }
                                action
                            }
                            else -> {
                                // The user has refused the background location permission and we can't request it again.
                                // Send the user to application settings where the permission can be granted.
                                val action = {
                                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    val uri = Uri.fromParts("package", mActivity.packageName, null)
                                    intent.data = uri
                                    startActivity(intent)
                                }
                                action
                            }
                        }
                        // Declining switches the scan mode to FOREGROUND_ONLY in preferences and
                        // the SDK, then reloads. backgroundLocationStatus.isEnabled turns false,
                        // so this row disappears.
                        val explainButtonAction = ({
                            mPreferences.bluetoothScanMode = BluetoothScanMode.FOREGROUND_ONLY
                            mMobileAccessSdk.setBluetoothBackgroundScanMode(BluetoothScanMode.FOREGROUND_ONLY)
                            loadPreferencesForLogicalState()
                        })
                        cell.setEnableButtonListener { enableButtonAction() }
                        cell.setExplainButtonListener {
                            val title = if (precise) {
                                getString(R.string.precise_location_always_denied_title)
                            } else {
                                getString(R.string.location_always_denied_title)
                            }
                            val explain = if (precise) {
                                getString(R.string.precise_location_always_denied_explanation_text)
                            } else {
                                getString(R.string.location_always_denied_explanation_text)
                            }
                            showExplanationPopup(title, explain, enableButtonTitle, enableButtonAction, getString(R.string.location_always_denied_deny_button_text), explainButtonAction)
                        }
                    }
                    else -> {
                    }
                }

                // The section header goes on the first row, or on the second one when the NFC-only notice leads the list.
                if (!viewState.missingServicesPermissions.contains(ServicesPermissionsState.NO_BLUETOOTH_BUT_NFC_ENABLED) && row == 0 ||
                    viewState.missingServicesPermissions.contains(ServicesPermissionsState.NO_BLUETOOTH_BUT_NFC_ENABLED) && row == 1) {
                    cell.setHeaderText(R.string.feedback_permissions_services_to_be_enabled)
                    cell.showHeader()
                } else {
                    cell.hideHeader()
                }
            }
            // Reader rows are bound only while BLE or NFC is usable. Otherwise the holder keeps
            // whatever it showed last.
            READERS_SECTION -> if (viewState.isBleOrNfcScanningAvailable) {
                // BLE or NFC scanning are possible.
                val cell = holder as ReaderRowViewHolder
                val reader = mDisplayedReaders.get(row)
                cell.setReaderName(reader.name)

                // Set drawable for reader.
                val distance = reader.readerDistance
                cell.setReaderDistance(distance)

                // The actions button is enabled exactly while no connection is in progress. The
                // BehaviorSubject delivers the current flag to the new subscription straight away.
                cell.setActionsButtonEnabledObservable(mConnectingStateChanges.map { connected -> !connected })
                cell.setAction {
                    readerActionClick(reader, cell)
                }
                cell.setExtendedActionsAvailability(reader.isBleActionsEnabled)

                // Only the row of the reader being accessed reflects the attempt: connecting, then
                // a decision when accessResult is set, else disconnected. Every other row cancels
                // its animation.
                if (viewState.connectingReaderId == reader.id) {
                    // This is where we set the state of the connection attempt and its outcome for a
                    // particular reader.
                    val connecting = viewState.isConnecting
                    val accessResult = viewState.accessResult
                    if (connecting) {
                        cell.enterConnectingScreenState()
                    } else if (accessResult != null) {
                        cell.enterAccessDecisionScreenState(accessResult)
                    } else {
                        cell.enterDisconnectedScreenState()
                    }

                    if (!connecting) {
                        // The attempt is over, so clear the connecting reader ID.
                        setLogicalState(mLogicalState.copy(connectingReaderId = null))
                    }
                } else {
                    cell.cancelAnimation()
                }
            }
            else -> {
            }
        }
    }

    private val invertBoolean: (Boolean) -> Boolean = { !it }

    /**
     * Builds a DoorActionsFragment for one reader and wires its callbacks before showing it under
     * DOOR_ACTION_FRAGMENT. Selecting an item resets the row, and for the access action it pushes
     * one LOW unlock warning banner naming the reader. Action results and enumeration errors are
     * reported as toasts, and invalidated credentials go through handleInvalidatedCredential.
     */
    private val readerActionClick: (ReaderAttributes, ReaderRowViewHolder) -> Unit = { reader, rowHolder ->

        val doorActionsFragment = DoorActionsFragment(reader)

        var isConnecting = false
        doorActionsFragment.itemSelected.subscribe {
            isConnecting = true
            // The warning is pushed only for the item named by R.string.access_door_action and
            // only while no warning handle is held. Repeated unlock choices therefore share one
            // banner.
            if(it.name == getString(R.string.access_door_action) && mActionUnlockWarningBannerHandler == null) {
                // Show the warning
                val warningBannerMessage = PrioritisedBannerMessage(
                    priority = MessagePriority.LOW,
                    message = String.format(
                        getString(R.string.actions_unlock_warning),
                        reader.name
                    ),
                    actionMessage = getString(R.string.dismiss)
                )
                warningBannerMessage.setOnActionClickListener(UnlockWarningDismissHandler(this))

                mActionUnlockWarningBannerHandler = mBannerController.pushContent(warningBannerMessage)
            }
            rowHolder.enterDisconnectedScreenState()
        }

        doorActionsFragment.accessListener = this
        doorActionsFragment.readerActionListener = ReaderActionListener { _, action, maybeConnectionError ->
            isConnecting = false
            rowHolder.enterDisconnectedScreenState()

            // A connection error on an action shows a long failure toast. Success shows a short
            // one. Both are formatted with the action name.
            if (maybeConnectionError != null) {
                val message = String.format(getString(R.string.override_unsuccessful), action.name)
                Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show()
            } else {
                val message = String.format(getString(R.string.override_successful), action.name)
                Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show()
            }
        }

        doorActionsFragment.readerActionEnumerationListener = ReaderActionEnumerationListener { _, actions, error ->

            isConnecting = false

            // The transient and generic failures listed here share one connection-failed toast.
            // Other errors get specific handling below, and an error matching no branch, or null,
            // shows nothing.
            if (error is ReaderConnectionError.TransactionInProgress ||
                error is ReaderConnectionError.BluetoothDisabled ||
                error is ReaderConnectionError.ReaderUnavailable ||
                error is ReaderConnectionError.RemoteClose ||
                error is ReaderConnectionError.SecondFactorRequired ||
                error is ReaderConnectionError.Unexpected) {
                Toast.makeText(mActivity, getString(R.string.access_connection_failed), Toast.LENGTH_LONG)
                    .show()
            } else if (error is ReaderConnectionError.InvalidatedCredential) {
                handleInvalidatedCredential()
            } else if (error is ReaderConnectionError.SecondFactorLockedOut) {
                Toast.makeText(mActivity, getString(R.string.too_many_attempts), Toast.LENGTH_LONG)
                    .show()
            } else if (error is ReaderConnectionError.Forbidden) {
                Toast.makeText(mActivity, getString(R.string.access_denied), Toast.LENGTH_LONG)
                    .show()
            }
        }

        setLogicalState(mLogicalState.copy(isConnecting = isConnecting))
        doorActionsFragment.show(mActivity.supportFragmentManager, DOOR_ACTION_FRAGMENT)
    }

    // Runs the grant action straight away
    private fun grantActionClickListener(grantAction: () -> Unit) = View.OnClickListener {
        grantAction()
    }

    /**
     * Each of these listener factories wraps showExplanationPopup with a fixed title and text from
     * resources and passes the caller's button labels and actions straight through.
     */
    private fun bleOffClickListener(
        grantText: String,
        grantAction: () -> Unit,
        turnOffBluetoothButtonText: String,
        turnOffBluetoothAction: () -> Unit
    ) = View.OnClickListener {
        showExplanationPopup(
            getString(R.string.ble_off_title),
            getString(R.string.ble_off_explanation_text),
            grantText,
            grantAction,
            turnOffBluetoothButtonText,
            turnOffBluetoothAction
        )
    }

    private fun nfcOffClickListener(
        grantText: String,
        grantAction: () -> Unit,
        denyAction: () -> Unit
    ) = View.OnClickListener {
        showExplanationPopup(
            getString(R.string.nfc_off_title),
            getString(R.string.nfc_off_explanation_text),
            grantText,
            grantAction,
            getString(R.string.nfc_off_disable_button_text),
            denyAction
        )
    }

    /**
     * Unlike the other factories, this one gives the popup no second button, because
     * showExplanationPopup hides the deny button when no deny action is passed.
     */
    private fun bleOffNoNfcClickListener(
        grantText: String,
        grantAction: () -> Unit
    ) = View.OnClickListener {
        showExplanationPopup(
            getString(R.string.ble_off_title),
            getString(R.string.ble_off_no_nfc),
            grantText,
            grantAction
        )
    }

    private fun bleOffNfcAvailableClickListener(
        grantText: String,
        grantAction: () -> Unit,
        denyText: String,
        denyAction: () -> Unit
    ) = View.OnClickListener {
        showExplanationPopup(
            getString(R.string.ble_off_title),
            getString(R.string.ble_off_nfc_available),
            grantText,
            grantAction,
            denyText,
            denyAction
        )
    }

    private fun locationOffClickListener(
        grantText: String,
        grantAction: () -> Unit,
        turnOffBluetoothButtonText: String,
        turnOffBluetoothAction: () -> Unit
    ) = View.OnClickListener {
        showExplanationPopup(
            getString(R.string.location_off_title),
            getString(R.string.location_off_explanation_text),
            grantText,
            grantAction,
            turnOffBluetoothButtonText,
            turnOffBluetoothAction
        )
    }

    private fun bluetoothConnectDeniedClickListener(
        grantText: String,
        grantAction: () -> Unit,
        turnOffBluetoothButtonText: String,
        turnOffBluetoothAction: () -> Unit
    ) = View.OnClickListener {
        showExplanationPopup(
            getString(R.string.bluetooth_connect_denied_title),
            getString(R.string.bluetooth_connect_denied_explanation_text),
            grantText,
            grantAction,
            turnOffBluetoothButtonText,
            turnOffBluetoothAction
        )
    }

    private fun explanationClickListener(
        explanationTitle: String,
        explanationText: String,
        grantText: String,
        grantAction: () -> Unit,
        turnOffBluetoothButtonText: String,
        turnOffBluetoothAction: () -> Unit
    ) = View.OnClickListener {
        showExplanationPopup(
            explanationTitle,
            explanationText,
            grantText,
            grantAction,
            turnOffBluetoothButtonText,
            turnOffBluetoothAction
        )
    }

    // Shown when location access has been permanently denied: explains what is lost before offering to grant it again
    private fun showLocationAlwaysDeniedExplanation(
        preciseLocationRequired: Boolean,
        grantText: String,
        grantAction: () -> Unit,
        denyAction: () -> Unit
    ) {
        // The title depends on whether precise location is required. Both the body and the decline
        // button text depend on precise location and on NFC hardware, a two-by-two choice.
        val haveNfc = mLogicalState.nfcStatus.isCapable
        val title = if (preciseLocationRequired) {
            getString(R.string.precise_location_always_denied_title)
        } else {
            getString(R.string.location_always_denied_title)
        }
        val text = if (haveNfc) {
            if (preciseLocationRequired) {
                getString(R.string.precise_location_always_denied_explanation_have_nfc_text)
            } else {
                getString(R.string.location_always_denied_explanation_have_nfc_text)
            }
        } else {
            if (preciseLocationRequired) {
                getString(R.string.precise_location_always_denied_explanation_no_nfc_text)
            } else {
                getString(R.string.location_always_denied_explanation_no_nfc_text)
            }
        }
        val denyButtonText = if (haveNfc) {
            if (preciseLocationRequired) {
                getString(R.string.precise_location_always_denied_disable_button_have_nfc_text)
            } else {
                getString(R.string.location_always_denied_disable_button_have_nfc_text)
            }
        } else {
            if (preciseLocationRequired) {
                getString(R.string.precise_location_always_denied_disable_button_no_nfc_text)
            } else {
                getString(R.string.location_always_denied_disable_button_no_nfc_text)
            }
        }
        showExplanationPopup(title, text, grantText, grantAction, denyButtonText, denyAction)
    }

    // NOTE: - Override Methods
    // Section 0 lists missing permissions, section 1 lists readers
    override fun numberOfRowsInSection(recyclerView: RecyclerView, section: Int): Int =
            when(section) {
                // Row counts come from the same sources that bindViewHolderForRowAtIndexPath
                // indexes, so a bound row index is always within its list. Any other section has
                // no rows.
                READERS_SECTION -> mDisplayedReaders.size
                SERVICES_PERMISSIONS_SECTION -> mViewState.missingServicesPermissions.size
                else -> 0
            }

    /**
     * Tapping a reader row asks the SDK for access, with this fragment as the listener for the
     * start and completion callbacks. Taps on permission rows do nothing here; their buttons have
     * their own listeners.
     */
    override fun didSelectRowAtIndexPath(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath) {
        when (indexPath.section) {
            READERS_SECTION -> {
                // Ignore taps while a connection is already in progress
                if (!mLogicalState.isConnecting) {
                    mMobileAccessSdk.requestAccess(mDisplayedReaders[indexPath.row], this)
                }
            }
        }
    }

    // MARK: - AccessListener
    override fun onAccessStarted(reader: Reader) {
        // Old animations are cancelled before the new attempt marks its reader. accessResult is
        // cleared so the row cannot show the previous decision while connecting.
        cancelAllAnimations()

        // Immediate visual feedback
        val newState = mLogicalState.copy(isConnecting = true, accessResult = null, connectingReaderId = reader.id)

        setLogicalState(newState)
        // The whole table is reloaded so the connecting reader's row enters its connecting state
        // and the others cancel theirs.
        mTableAdapter.notifyDataSetChanged()
    }

    override fun onAccessCompleted(reader: Reader, accessResult: AccessResult?, error: ReaderConnectionError?) {
        // Returns silently when detached, leaving isConnecting as it was.
        val thisContext = context ?: return
        Util.verifyMainThread()
        if (error != null) {
            // On any error, the reader's row is invalidated first so it rebinds. With connecting
            // false and accessResult still null from onAccessStarted, the row shows disconnected
            // and then clears connectingReaderId.
            notifyRowChanged(mDisplayedReaders, reader.id)
            if (error is ReaderConnectionError.Unexpected) {
                val cause = error.cause
                if (cause is FidoAuthenticationException) {
                    if (cause.result == FidoResult.FAILURE) {
                        // A persisted tally of FIDO failures. Example: stored 2 gives a tally of
                        // 3, which resets it to 0 and shows the corrupted-credential alert. Stored
                        // 0 gives 1, which is stored and shows a toast.
                        val tally = mPreferences.dorroTroFailureCounter + 1
                        if (tally >= 3) {
                            // Reset the tally to avoid showing this message more than once
                            mPreferences.dorroTroFailureCounter = 0
                            mUiHelper.showSimpleAlert(
                                            thisContext.getString(R.string.corrupted_credential_title),
                                            thisContext.getString(R.string.corrupted_credential_message)
                                          )
                        } else {
                            mPreferences.dorroTroFailureCounter = tally
                            mUiHelper.showShortToast(thisContext.getString(R.string.access_connection_failed))
                        }
                    } else {
                        mUiHelper.showShortToast(thisContext.getString(R.string.access_connection_failed))
                    }
                } else {
                    mUiHelper.showShortToast(thisContext.getString(R.string.access_connection_failed))
                }
            } else if (error is ReaderConnectionError.InvalidatedCredential) {
                handleInvalidatedCredential()
            } else if (error is ReaderConnectionError.SecondFactorRequired) {
                mUiHelper.showSimpleAlert(
                                thisContext.getString(R.string.second_factor_required_title),
                                thisContext.getString(R.string.second_factor_required_message)
                              )
            } else if (error is ReaderConnectionError.ReaderUnavailable || error is ReaderConnectionError.ActivityNotPresent || error is ReaderConnectionError.TransactionInProgress) {
                mUiHelper.showShortToast(thisContext.getString(R.string.access_connection_failed))
            } else if (error is ReaderConnectionError.BluetoothDisabled) {
                mUiHelper.showShortToast(thisContext.getString(R.string.access_connection_failed))
            } else if (error is ReaderConnectionError.RemoteClose) {
                mUiHelper.showShortToast(thisContext.getString(R.string.reader_connection_timed_out))
            } else if (error is ReaderConnectionError.SecondFactorLockedOut) {
                Toast.makeText(mActivity, getString(R.string.too_many_attempts), Toast.LENGTH_LONG).show()
            } else if (error is ReaderConnectionError.UserCancelled) {
                // Nothing to report when the user cancelled
            }

            // Every error path ends here. It clears the connecting flag and bumps the version,
            // which recomputes the view state after the failure.
            val failedState = mLogicalState.copy(displayedReadersVersion = mLogicalState.displayedReadersVersion + 1, isConnecting = false)

            setLogicalState(failedState)
        } else if (accessResult != null) {
            // A successful request resets the failure tally
            mPreferences.dorroTroFailureCounter = 0

            // With no readers displayed, a successful result shows no toast and only ends the connecting state.
            if (mDisplayedReaders.isNotEmpty()) {
                // Dual-auth and escort decisions have their own texts. The three granted decisions
                // map by access mode: ACCESS to granted, CHALLENGE to pending, others to check-in
                // successful. Every other decision maps to denied for ACCESS and check-in failed
                // otherwise.
                val text = when (accessResult.accessDecision) {
                    AccessDecision.WITH_DUAL_AUTH -> thisContext.getString(R.string.access_granted_with_dual_auth)
                    AccessDecision.WITH_ESCORT -> thisContext.getString(R.string.access_granted_with_escort)
                    AccessDecision.GRANTED_WITH_COMPETENCIES, AccessDecision.GRANTED, AccessDecision.GRANTED_WITH_PASSBACK -> when(accessResult.accessMode) {
                            AccessMode.ACCESS -> thisContext.getString(R.string.access_granted)
                            AccessMode.CHALLENGE -> thisContext.getString(R.string.access_pending)
                            else -> thisContext.getString(R.string.check_in_successful)
                        }
                    else -> when(accessResult.accessMode) {
                            AccessMode.ACCESS -> thisContext.getString(R.string.access_denied)
                            else -> thisContext.getString(R.string.check_in_failed)
                        }
                }

                val successState = mLogicalState.copy(
                        accessResult = accessResult,
                        isConnecting = false,
                        displayedReadersVersion = mLogicalState.displayedReadersVersion + 1
                )

                setLogicalState(successState)
                mUiHelper.showShortToast(text)
                // Invalidating the row after storing the result makes it rebind into its
                // access-decision state. That bind then clears connectingReaderId, since
                // connecting is false.
                notifyRowChanged(mDisplayedReaders, reader.id)
            } else {
                setLogicalState(mLogicalState.copy(isConnecting = false))
            }
        } else {
            // Neither an error nor a result violates the callback's contract, and this is treated
            // as fatal.
            throw FatalError("onAccessCompleted violated contract, error was null but so was accessResult")
        }
    }

    private fun handleInvalidatedCredential() {
        // The toast is shown on every call. The banner below is pushed only when none is currently
        // held.
        mUiHelper.showShortToast(getString(R.string.corrupted_credential_message))
        if(mInvalidatedCredentialBannerHandler != null) return

        val msgContent = PrioritisedBannerMessage(priority = MessagePriority.HIGH, message = getString(R.string.corrupted_credential_message), actionMessage = getString(R.string.dismiss))
        // The banner's action dismisses it and clears the handle, so the next invalidated
        // credential can push a fresh banner.
        msgContent.setOnActionClickListener { handle ->
            handle.dismiss()
            mInvalidatedCredentialBannerHandler = null
        }

        mInvalidatedCredentialBannerHandler = mBannerController.pushContent(msgContent)
    }

    // Recalculate hardware and permission status from the states the SDK reports
    override fun onStateChanged(isScanning: Boolean, sdkStates: Collection<MobileAccessState>) {
        // Every status is recomputed from the reported state set, using copies of the current
        // values. Preference-derived flags such as isPermitted set by
        // loadPreferencesForLogicalState are kept. Example: a set containing only
        // BLE_ERROR_DISABLED gives Bluetooth capable but not enabled, and scanning unavailable.
        val bleStatus = mLogicalState.bleStatus.copy(
                isCapable = !sdkStates.contains(MobileAccessState.ERROR_NO_BLE_FEATURE),
                isEnabled = !sdkStates.contains(MobileAccessState.BLE_ERROR_DISABLED)
        )

        // On API 30 and below the first flag is always true. From API 31 it follows
        // backgroundLocationStatus.isEnabled from the current state; bgLocationStatus below only
        // sets isCapable and isPermitted. Both the ERROR and WARNING states count as not enabled
        // or not authorised.
        val locationStatus = FeatureStatus(
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.R || mLogicalState.backgroundLocationStatus.isEnabled,
                !sdkStates.contains(MobileAccessState.BLE_ERROR_LOCATION_SERVICE_DISABLED)
                        && !sdkStates.contains(MobileAccessState.BLE_WARNING_LOCATION_SERVICE_DISABLED),
                !sdkStates.contains(MobileAccessState.BLE_ERROR_NO_LOCATION_PERMISSION)
                        && !sdkStates.contains(MobileAccessState.BLE_WARNING_NO_LOCATION_PERMISSION)
        )

        val nfcStatus = mLogicalState.nfcStatus.copy(
                isCapable = !sdkStates.contains(MobileAccessState.NO_NFC_FEATURE),
                isEnabled = !sdkStates.contains(MobileAccessState.NFC_ERROR_DISABLED)
        )

        // The device counts as unsupported without BLE hardware or on an unsupported OS version.
        // buildViewState then shows only the not-supported message.
        val isDeviceUnsupported = sdkStates.contains(MobileAccessState.ERROR_NO_BLE_FEATURE)
                || sdkStates.contains(MobileAccessState.ERROR_UNSUPPORTED_OS_VERSION)

        // Background location is capable from API 29 and scan and connect from API 31, matching
        // the API asserts in the permission rows. Each is permitted unless its error state is
        // present.
        val bgLocationStatus = mLogicalState.backgroundLocationStatus.copy(
                isCapable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q,
                isPermitted = !sdkStates.contains(MobileAccessState.BLE_ERROR_NO_BACKGROUND_LOCATION_PERMISSION)
        )

        val btScanStatus = mLogicalState.bluetoothScanStatus.copy(
                isCapable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S,
                isPermitted = !sdkStates.contains(MobileAccessState.BLE_ERROR_NO_BLUETOOTH_SCAN_PERMISSION)
        )

        val btConnStatus = mLogicalState.bluetoothConnectStatus.copy(
                isCapable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S,
                isPermitted = !sdkStates.contains(MobileAccessState.BLE_ERROR_NO_BLUETOOTH_CONNECT_PERMISSION)
        )

        // A connection in progress only continues while BLE scanning is still possible
        val isConnecting = sdkStates.isBleScanningAvailable() && mLogicalState.isConnecting

        val progressState = mLogicalState.copy(deviceNotSupported = isDeviceUnsupported,
                isBluetoothScanningAvailable = sdkStates.isBleScanningAvailable(),
                nfcStatus = nfcStatus, bleStatus = bleStatus, locationStatus = locationStatus,
                backgroundLocationStatus = bgLocationStatus,
                bluetoothScanStatus = btScanStatus, bluetoothConnectStatus = btConnStatus,
                isConnecting = isConnecting)

        // A single setLogicalState call applies all the recomputed statuses, so the
        // missing-permission rows are derived once from a consistent set.
        setLogicalState(progressState)
    }

    // MARK: - ReaderUpdateListener
    // Update readers individually
    override fun onReaderUpdated(reader: ReaderAttributes, updateType: ReaderUpdateType) {
        // Reader changes add or update a row and unavailability removes it. Other update types are
        // ignored.
        when(updateType) {
            ReaderUpdateType.ATTRIBUTES_CHANGED -> addOrUpdateBluetoothDevice(mLogicalState, reader)
            ReaderUpdateType.READER_UNAVAILABLE -> removeBluetoothDevice(mLogicalState, reader)
            else -> {}
        }
    }

    /**
     * Invalidates every section 1 row whose reader id matches, so the adapter rebinds it from the
     * current mViewState.
     */
    private fun notifyRowChanged(inArray: List<ReaderAttributes>, destId: String) {
        // Invalidate every row in the readers section that shows this reader
        run {
            var i = 0
            val size = inArray.size
            while (i < size) {
                if (destId == inArray[i].id) {
                    mTableAdapter.invalidateItemAtIndexPath(RecyclerViewTableAdapter.IndexPath(i, READERS_SECTION))
                }
                ++i
            }
        }
    }

    /**
     * The grant and deny buttons appear only when their action is non-null. Their text replaces
     * the layout's default only when a label is passed. Each button runs its action and then
     * dismisses the dialog held in mExplanationAlertDialog, which by then is the one shown by the
     * latest call.
     */
    private fun showExplanationPopup(
        explanationTitle: String,
        explanationText: String,
        grantButtonText: String?,
        grantButtonAction: (() -> Unit)?,
        denyButtonText: String? = null,
        denyButtonAction: (() -> Unit)? = null
    ) {
        val builder = AlertDialog.Builder(mActivity)
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.explanation_popup, mView, false)
        val titleView = dialogLayout.findViewById<TextView>(R.id.explanation_title)
        titleView.text = explanationTitle
        val textView = dialogLayout.findViewById<TextView>(R.id.explanation_text)
        textView.text = explanationText

        grantButtonAction?.let {
            val grantButton = dialogLayout.findViewById<Button>(R.id.popup_grant_button)
            grantButtonText?.let {
                grantButton.text = grantButtonText
            }
            grantButton.visibility = View.VISIBLE
            grantButton.setOnClickListener {
                grantButtonAction()
                mExplanationAlertDialog?.dismiss()
            }
        }

        denyButtonAction?.let {
            val denyButton = dialogLayout.findViewById<Button>(R.id.popup_deny_button)
            denyButtonText?.let {
                denyButton.text = denyButtonText
            }
            denyButton.visibility = View.VISIBLE
            denyButton.setOnClickListener {
                denyButtonAction()
                mExplanationAlertDialog?.dismiss()
            }
        }

        builder.setView(dialogLayout)
        // The rounded background is set on the dialog window after show. Without it the dialog
        // uses the theme's default window background.
        val dialog = builder.show()
        dialog.window?.setBackgroundDrawable(
            ResourcesCompat.getDrawable(
                resources,
                R.drawable.layout_rounded_dialog_bg,
                null
            )
        )

        // The dialog is stored after show, before the user can click, so the button handlers find
        // it when they dismiss.
        mExplanationAlertDialog = dialog
    }

    /**
     * Every field is immutable and compared by data-class equality in the bind methods. The reader
     * list itself lives in mDisplayedReaders; displayedReadersVersion is bumped whenever that list
     * changes so setLogicalState runs and the view state is recomputed against it.
     */
    data class LogicalState(
        val deviceNotSupported: Boolean = false,
        val isBluetoothScanningAvailable: Boolean = false,
        val shouldBeScanning: Boolean = false,
        val nfcStatus: FeatureStatus = FeatureStatus.empty,
        val bleStatus: FeatureStatus = FeatureStatus.empty,
        val locationStatus: FeatureStatus = FeatureStatus.empty,
        val backgroundTipDismissed: Boolean = false,
        val backgroundLocationStatus: FeatureStatus = FeatureStatus.empty,
        val bluetoothScanStatus: FeatureStatus = FeatureStatus.empty,
        val bluetoothConnectStatus: FeatureStatus = FeatureStatus.empty,
        val bluetoothScanMode: BluetoothScanMode = BluetoothScanMode.FOREGROUND_ONLY,
        val displayedReadersVersion: Long = 0L,
        val isConnecting: Boolean = false,
        val accessResult: AccessResult? = null,
        val connectingReaderId: String? = null,
        val activeSaltoKey: SaltoKeyIdentifier? = null,
        val saltoKeys: List<SaltoKeyIdentifier> = emptyList()
    )

    /**
     * Instructs the RecyclerViewTableAdapter as to how many distinct sections we require.
     */
    override fun numberOfSectionsInRecyclerView(recyclerView: RecyclerView): Int {
        /**
         * Section 0 lists missing services and permissions, section 1 lists readers, matching
         * SERVICES_PERMISSIONS_SECTION and READERS_SECTION.
         */
        return 2
    }

    /**
     * Listener callbacks that this screen does not react to.
     */
    override fun onReturnToReaderRequired(reader: Reader) {
    }

    override fun onReturnedToReader(reader: Reader) {
    }

    /**
     * Derived only by buildViewState and compared field by field in the bind methods. userMessage
     * is a string resource id, or null to show no message.
     */
    data class ViewState(
        val recyclerViewVisible: Boolean = false,
        val backgroundHintTipVisible: Boolean = false,
        val isBleOrNfcScanningAvailable: Boolean = false,
        val scanningDisabledFeedbackVisible: Boolean = false,
        val missingServicesPermissions: List<ServicesPermissionsState> = emptyList(),
        val userMessage: Int? = null,
        val isConnecting: Boolean = false,
        val accessResult: AccessResult? = null,
        val connectingReaderId: String? = null,
        val saltoViewState: SaltoViewState = SaltoViewState.HIDDEN_NO_KEYS,
        val activeSaltoKey: SaltoKeyIdentifier? = null,
        val saltoKeys: List<SaltoKeyIdentifier> = emptyList(),
        val activeKeyExpired: Boolean = false
    )
}

/**
 * Scanning counts as available unless at least one of the listed blocking states is present; every
 * other state, warnings included, is ignored. Example: [BLE_WARNING_LOCATION_SERVICE_DISABLED]
 * gives true, while [BLE_ERROR_DISABLED] gives false.
 */
fun Collection<MobileAccessState>.isBleScanningAvailable(): Boolean {
    for (mobileAccessState in this) {
        when (mobileAccessState) {
            MobileAccessState.ERROR_UNSUPPORTED_OS_VERSION,
            MobileAccessState.ERROR_NO_CREDENTIALS,
            MobileAccessState.ERROR_NO_BLE_FEATURE,
            MobileAccessState.BLE_ERROR_NO_BLUETOOTH_CONNECT_PERMISSION,
            MobileAccessState.BLE_ERROR_LOCATION_SERVICE_DISABLED,
            MobileAccessState.BLE_ERROR_NO_LOCATION_PERMISSION,
            MobileAccessState.BLE_ERROR_NO_BLUETOOTH_SCAN_PERMISSION,
            MobileAccessState.BLE_ERROR_DISABLED -> return false
            else -> continue
        }
    }
    // An empty collection gives true.
    return true
}
