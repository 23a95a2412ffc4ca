/*
 * Hosts the app's main screen: a toolbar, a bottom navigation bar, and a set of tab fragments that
 * are added once and then switched by hiding and showing them. A tab selection runs through the
 * navigation listener, which picks the fragment for the tab and saves the tab's key in
 * preferences. onResume restores that saved tab. handleIntent, called from onCreate and
 * onNewIntent, sets pending flags from the launch intent, and onResume acts on them later.
 * Listeners on the mobile access SDK add the Digital ID tab when site keys arrive and show the
 * authenticator menu item when TOTP codes exist.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import androidx.activity.OnBackPressedCallback
import androidx.annotation.DrawableRes
import androidx.annotation.RequiresApi
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.mellarel.security.commandcentrecardholderapp.FatalError
import com.mellarel.security.commandcentrecardholderapp.PushNotification
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator
import com.mellarel.security.mobileaccess.E2eEncryptionListener
import com.mellarel.security.mobileaccess.Notification
import com.mellarel.security.mobileaccess.SiteE2eKey
import com.mellarel.security.mobileaccess.TotpCode
import com.mellarel.security.mobileaccess.TotpUpdateListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.slf4j.LoggerFactory
import rx.Subscription

class MainActivity: CenterTitleActivity(), E2eEncryptionListener, TotpUpdateListener {
    private val mMobileAccessSdk = ServiceLocator.sharedLocator.mobileAccess
    private val mPreferences = ServiceLocator.sharedLocator.preferences

    /**
     * These fragment instances live as long as the activity. All of them go into one container,
     * and only their hidden or shown state changes after that.
     */
    private val mDigitalIdFragment = DigitalIdFragment()
    private val mAccessFragment = AccessFragment()
    private val mNoCredentialsFragment = NoCredentialsFragment()
    private val mNotificationFragment = NotificationFragment()
    private val mNotificationDetailsFragment = NotificationDetailsFragment()

    private lateinit var mNavigationBar: BottomNavigationView

    /**
     * Set by handleIntent for a VIEW link that is not an x-callback launch. onResume clears it
     * when it starts registration.
     */
    private var mIsRegistrationPending = false
    /**
     * Comes from the SELECT_NOTIFICATION_TAB extra of an intent with no action. onResume consumes
     * it by selecting the Notifications tab.
     */
    private var mIsNotificationTabSwitchPending = false
    /**
     * When true, the Notifications tab shows the details fragment instead of the list.
     * showNotificationDetails sets it, and the back handler and a pending tab switch clear it.
     */
    private var mShowNotificationDetails = false
    /**
     * A snapshot of whether credentials exist. onResume compares it with the current SDK state to
     * notice cards added or removed while the activity was away.
     */
    private var mHaveCredentials = false

    /**
     * Starts true, so showDigitalIdTab(false) in onCreate removes the menu item, and
     * showDigitalIdTab(true) only adds it back when it is missing.
     */
    private var mHaveDigitalIdTab = true
    private var mHaveDigitalIdSubscription: Subscription? = null
    /**
     * Set by onTotpCodesUpdated and read in onPrepareOptionsMenu to decide whether the
     * authenticator action is visible.
     */
    private var mShowCodes = false

    init {
        // Set in the initializer so the value is in place before the superclass's onCreate runs.
        setCenteredTitleOnCreate = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        // Remember whether any credentials exist at creation time
        val mobileCredentials = mMobileAccessSdk.mobileCredentials
        mHaveCredentials = mobileCredentials.isNotEmpty()

        // Grab all fragments from the Activity's fragment manager instance and clear them out
        clearAllFragments()
        addAllFragments()

        mNavigationBar = findViewById(R.id.bottom_navigation_bar)

        // Clears the user-visible hint on the outgoing tab fragment, shows the fragment for the
        // chosen tab, then saves the tab's key. For example, menu_notifications saves
        // "notifications", and an id missing from the map saves "access".
        mNavigationBar.setOnItemSelectedListener {
            val fragments = supportFragmentManager.fragments
            (fragments.firstOrNull { it.isVisible } as? TabBarFragment)?.userVisibleHint = false

            when (it.itemId) {
                R.id.menu_access -> showFragment(getAccessTabFragment())
                R.id.menu_digital_id -> showFragment(getDigitalIdTabFragment())
                R.id.menu_notifications -> showFragment(getNotificationsTabFragment())
            }
            mPreferences.lastSelectedTab = TAB_PREFERENCE_KEYS.entries
                .firstOrNull { entry -> entry.key == (it.itemId) }?.value ?: DEFAULT_TAB_PREFERENCE_VALUE
            // Returning true lets the navigation bar mark the item as selected.
            true
        }

        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_open_authenticator -> {
                    startActivity(Intent(this, MfaAuthenticatorActivity::class.java))
                }

                R.id.action_open_help -> {
                    startActivity(Intent(this, HelpActivity::class.java))
                }

                R.id.action_open_settings -> {
                    startActivity(Intent(this, SettingsActivity::class.java))
                }
            }
            // Every item click is reported as consumed, including ids not matched above.
            true
        }

        if (mPreferences.isDigitalIdTabAdded.not()) { // digital id never seen
            showDigitalIdTab(false)
        }

        // Runs before onResume, which acts on the flags this sets and on the stored intent. A
        // recreated activity has handled its intent already.
        if (savedInstanceState == null) {
            handleIntent(intent)
        }
        // The E2E listener stays registered from creation to onDestroy. The TOTP listener is tied
        // to onResume and onPause instead.
        mMobileAccessSdk.addE2eListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.let {
            menuInflater.inflate(R.menu.menu_toolbar_main, it)
            // Uses MenuBuilder so the icons of overflow menu items are drawn.
            setVisibleIcons(it)
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.let {
            // onPrepareOptionsMenu runs again after invalidateOptionsMenu in onTotpCodesUpdated,
            // which keeps this item in step with mShowCodes.
            it.findItem(R.id.action_open_authenticator).isVisible = mShowCodes
        }

        return super.onPrepareOptionsMenu(menu)
    }

    private fun setVisibleIcons(menu: Menu) {
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
    }

    /**
     * Sets the icon that will be used in the toolbar as the 'Up' indicator
     * @param resId The drawable resource id of the new icon
     */
    fun setHomeIndicator(@DrawableRes resId: Int) {
        supportActionBar?.setHomeAsUpIndicator(resId)
    }

    /**
     * Restores the tab selection and handles pending notification tab switches and registrations.
     */
    override fun onResume() {
        super.onResume()

        // POST_NOTIFICATIONS is a runtime permission only from API 33 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            handleNotificationPermissionRequest()
        }

        // Reads the extras of the intent most recently stored by handleIntent, so a push delivered
        // through onNewIntent is seen on the next resume.
        intent.extras?.let { extras ->
            PushNotification.parse(extras)?.let {
                onPushNotification(it)
            }
        }

        // Determine if we are to change the current tab selection on resume
        val fragments = supportFragmentManager.fragments
        // Maps the saved key back to its menu id, for example "digitalId" to menu_digital_id,
        // falling back to menu_access. Setting selectedItemId runs the item listener, which shows
        // the fragment. If that item is not in the menu, nothing is selected.
        if (fragments.any { it.isVisible }.not()) {
            val selectedTab = mPreferences.lastSelectedTab
            val selectedTabId =  TAB_PREFERENCE_KEYS.entries
                .firstOrNull { entry -> entry.value == selectedTab }?.key ?: R.id.menu_access
            mNavigationBar.selectedItemId = selectedTabId
        }

        // Has the presence of credentials changed while on the Access tab?
        val wasInAccessTabBeforeResume = mNavigationBar.selectedItemId == R.id.menu_access
        val haveCardsNow = mMobileAccessSdk.mobileCredentials.isNotEmpty()
        // Only acts on the Access tab. For example, going from no cards to one card reselects the
        // tab, so getAccessTabFragment swaps NoCredentialsFragment for AccessFragment. No reselect
        // listener is set, so the item listener runs again.
        if (wasInAccessTabBeforeResume && mHaveCredentials != haveCardsNow) {
            mHaveCredentials = haveCardsNow
            // Reselect the Access tab so the matching fragment is shown
            mNavigationBar.selectedItemId = R.id.menu_access
        }

        if (mIsNotificationTabSwitchPending) {
            // The pending flag is still true while the tab is selected, so
            // getNotificationsTabFragment returns the list even if details were requested. Both
            // flags are cleared afterwards.
            mNavigationBar.selectedItemId = R.id.menu_notifications
            mIsNotificationTabSwitchPending = false
            mShowNotificationDetails = false
        }

        // Flag has been set from processing handleIntent(intent)
        if (mIsRegistrationPending) {
            mIsRegistrationPending = false
            // The deep link URI from the stored intent is passed on unchanged to
            // RegistrationSplashActivity.
            intent.data?.let { uri ->
                val registrationIntent = Intent(this, RegistrationSplashActivity::class.java)
                registrationIntent.data = uri
                startActivity(registrationIntent)
            } ?: run {
                LOG.debug("Registration Pending flag is set with no data in the intent!")
            }
        }
        // Registered on every resume and removed in onPause, so TOTP updates arrive only while the
        // activity is in the foreground.
        mMobileAccessSdk.syncCredentialItemUpdates()
        mMobileAccessSdk.addTotpUpdateListener(this)
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private fun handleNotificationPermissionRequest() {
        val permission = Manifest.permission.POST_NOTIFICATIONS
        // A granted permission clears the refused flag, so a later revocation leads to a new
        // request. Once the permission is refused, it is not requested again.
        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, permission)) {
            if (mPreferences.isNotificationPermissionRefused) {
                mPreferences.isNotificationPermissionRefused = false
            }
        } else if (mPreferences.isNotificationPermissionRefused.not()) {
            // The request code must match the check in onRequestPermissionsResult.
            requestPermissions(arrayOf(permission), AccessFragment.PERMISSION_REQUEST_POST_NOTIFICATIONS)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (AccessFragment.PERMISSION_REQUEST_POST_NOTIFICATIONS == requestCode) {
            // An empty result array, as from a cancelled request, gives null and is recorded as
            // refused as well.
            if (PackageManager.PERMISSION_GRANTED != grantResults.firstOrNull()) {
                mPreferences.isNotificationPermissionRefused = true
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onPause() {
        super.onPause()
        mMobileAccessSdk.removeTotpUpdateListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        mHaveDigitalIdSubscription?.unsubscribe()
        mMobileAccessSdk.removeE2eListener(this)
    }

    /**
     * Called when site E2E keys are received.
     *
     * @param addedOrUpdatedSiteKeys List of site keys that were added or updated
     * @param removedSiteKeys List of site keys that were removed
     */
    override fun onSiteE2eKeyReceived(addedOrUpdatedSiteKeys: List<SiteE2eKey>, removedSiteKeys: List<SiteE2eKey>) {
        // Only added or updated keys matter here. Removed keys never hide the tab.
        if (addedOrUpdatedSiteKeys.isNotEmpty()) {
            // Let's subscribe OUT of any previous subscriptions to the event
            showDigitalIdTab(true)
        }
    }

    /**
     * The method will ensure that only the fragment requested is visible and others are hidden.
     * @param show - cannot be null.
     */
    private fun showFragment(show: TabBarFragment) {
        // Hiding and showing happen in two separate transactions, committed in that order, so only
        // the requested fragment ends up shown.
        hideAllFragments()
        supportFragmentManager.beginTransaction().show(show).commit()
        setTitle(show.nameId)
        // The Home/Up button is enabled exactly when the fragment supplies a home icon.
        show.homeIconId.let {
            val enabled = it != null
            supportActionBar?.setDisplayShowHomeEnabled(enabled)
            supportActionBar?.setDisplayHomeAsUpEnabled(enabled)
        }
        // With an icon, it becomes the Up indicator. Without one, the indicator is reset to null.
        // In both paths the fragment's user-visible hint is set to true.
        show.homeIconId?.let { iconId: Int ->
            supportActionBar?.apply {
                setHomeAsUpIndicator(iconId)
                show.userVisibleHint = true
            } ?: supportActionBar?.setHomeAsUpIndicator(null)
        }?: supportActionBar?.setHomeAsUpIndicator(null).also {
            show.userVisibleHint = true
        }
    }

    private fun clearAllFragments() {
        val fragments = supportFragmentManager.fragments
        if (fragments.isEmpty()) {
            return
        }

        LOG.debug("${fragments.size} fragments found during initialisation of MainActivity. Clearing.")
        val fragmentManager = supportFragmentManager.beginTransaction()
        fragments.forEach { fragmentManager.remove(it) }
        fragmentManager.commit()
    }

    private fun addAllFragments() {
        // All five fragments share one container and are added in a single transaction. They
        // overlap, so showFragment has to hide the others.
        supportFragmentManager.beginTransaction()
            .add(R.id.main_fragment_container, mDigitalIdFragment)
            .add(R.id.main_fragment_container, mAccessFragment)
            .add(R.id.main_fragment_container, mNoCredentialsFragment)
            .add(R.id.main_fragment_container, mNotificationFragment)
            .add(R.id.main_fragment_container, mNotificationDetailsFragment)
            .commit()
    }

    // Hide all Fragments
    private fun hideAllFragments() {
        supportFragmentManager.beginTransaction()
            .hide(mDigitalIdFragment)
            .hide(mAccessFragment)
            .hide(mNoCredentialsFragment)
            .hide(mNotificationFragment)
            .hide(mNotificationDetailsFragment)
            .commit()
    }

    private fun getAccessTabFragment(): TabBarFragment {
        // With no credentials, this and getDigitalIdTabFragment both return the same
        // NoCredentialsFragment instance.
        return if (mMobileAccessSdk.mobileCredentials.isNotEmpty()) mAccessFragment else mNoCredentialsFragment
    }

    private fun getDigitalIdTabFragment(): TabBarFragment {
        return if (mMobileAccessSdk.mobileCredentials.isNotEmpty()) mDigitalIdFragment else mNoCredentialsFragment
    }

    private fun getNotificationsTabFragment(): TabBarFragment {
        // Shows details only when they were requested and no tab switch from an intent is pending.
        return if (mShowNotificationDetails && !mIsNotificationTabSwitchPending) mNotificationDetailsFragment else mNotificationFragment
    }

    /**
     * Controls the visibility of the Digital Id tab
     */
    private fun showDigitalIdTab(show: Boolean) {
        if (show && !mHaveDigitalIdTab) {
            // Also records in preferences that the tab was added, so the removal in a later
            // onCreate is skipped. Both branches do nothing when the tab is already in the
            // requested state.
            mNavigationBar.menu.add(0, R.id.menu_digital_id, 0, R.string.digital_id_tab_title)
                .setIcon(R.drawable.ic_cards_icon)
            mHaveDigitalIdTab = true
            mPreferences.isDigitalIdTabAdded = true
            mHaveDigitalIdSubscription?.unsubscribe()
            mHaveDigitalIdSubscription = null
        } else if (!show && mHaveDigitalIdTab) {
            mNavigationBar.menu.removeItem(R.id.menu_digital_id)
            mHaveDigitalIdTab = false
        }
    }

    /**
     * Shows the number of unread notifications on the Notifications tab, no badge for none.
     */
    fun setNotificationsBadge(unread: Int) {
        mNavigationBar.getOrCreateBadge(R.id.menu_notifications).apply {
            // A count of zero hides the badge, but the number is still stored.
            isVisible = unread > 0
            number = unread
        }
    }

    /**
     * Displays the details of the given notification on the notifications tab
     * @param notification
     */
    fun showNotificationDetails(notification: Notification) {
        // The notification and flag are set before the tab is selected, so the item listener
        // chooses the details fragment.
        mNotificationDetailsFragment.setNotification(notification)
        mShowNotificationDetails = true
        mNavigationBar.selectedItemId = R.id.menu_notifications
    }

    /**
     * Displays the details of the given help tip over the current tab
     * @param tipType
     */
    fun showHelpDetails(tipType: HelpFragment.TipType) {
        val helpDetailsFragment = HelpDetailsFragment()
        // Added on top of the current tab and put on the back stack, without hiding the tab
        // fragments.
        supportFragmentManager.beginTransaction()
            .add(R.id.main_fragment_container, helpDetailsFragment)
            .addToBackStack(null)
            .commit()
        // setType needs the fragment's views, so the transaction is run first.
        supportFragmentManager.executePendingTransactions()
        // Maps the enum by constant name. valueOf throws IllegalArgumentException if
        // HelpActivity.TipType has no constant with that name.
        helpDetailsFragment.setType(HelpActivity.TipType.valueOf(tipType.name))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // handleIntent stores the new intent with setIntent, so the following onResume reads its
        // data and extras.
        handleIntent(intent)
    }

    private fun handleIntent(i: Intent?) {
        setIntent(i)
        i?.let {
            // An intent with no action only sets the notification tab flag. ACTION_MAIN is
            // ignored, ACTION_VIEW needs data or throws FatalError, and other actions do nothing.
            if (it.action == null) {
                mIsNotificationTabSwitchPending = isNotificationTabSelectionRequired(it)
            } else if (i.action == Intent.ACTION_MAIN) {
                return
            } else if (i.action == Intent.ACTION_VIEW) {
                if (it.data == null) {
                    throw FatalError("App launched via deep link but intent doesn't contain any data")
                }
                it.data?.apply {
                    // x-callback-url launch: open the success URL; any other link is handled as a registration in onResume
                    if ("x-callback-url" == host && "/launch" == path) {
                        // For example, a link with host x-callback-url, path /launch and an
                        // x-success query parameter opens the x-success URL. Without that
                        // parameter, nothing happens.
                        getQueryParameter("x-success")?.let { returnUri ->
                            val uri = Uri.parse(returnUri)
                            uri?.let { returnUri ->
                                try {
                                    val urlIntent = Intent(Intent.ACTION_VIEW, returnUri)
                                    urlIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                                    // With the component and selector cleared, the URL is resolved
                                    // only through its URI and the BROWSABLE category, not sent to
                                    // an explicit target.
                                    urlIntent.component = null
                                    urlIntent.selector = null
                                    startActivity(urlIntent)
                                } catch (e: ActivityNotFoundException) {

                                }
                            }
                        }
                    } else {
                        mIsRegistrationPending = true
                    }
                    return@let
                }
            }
        }
    }

    /**
     * An absent extra reads as false.
     */
    private fun isNotificationTabSelectionRequired(intent: Intent) : Boolean = intent.getBooleanExtra(SELECT_NOTIFICATION_TAB, false)

    override fun onTotpCodesUpdated(
        addedOrUpdatedTotpCodes: List<TotpCode>,
        removedTotpCodeIds: List<String>
    ) {
        // Visibility follows only whether this update carried any added or updated codes.
        mShowCodes = addedOrUpdatedTotpCodes.isNotEmpty()
        invalidateOptionsMenu()
    }

    private fun onPushNotification(pushMessage: PushNotification) {
        // Handle Push message here
    }

    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // Uses the first visible fragment in the manager's list to decide what back does.
            val fragment = supportFragmentManager.fragments.first { it.isVisible }

            // On the notification list, back returns to the Access tab. On details, it returns to
            // the list. On any other fragment, it finishes the activity.
            when (fragment) {
                is NotificationFragment -> {
                    mNavigationBar.selectedItemId = R.id.menu_access
                }
                is NotificationDetailsFragment -> {
                    mShowNotificationDetails = false
                    mNavigationBar.selectedItemId = R.id.menu_notifications
                }
                else -> {
                    finish()
                }
            }
        }
    }
    
    companion object {
        /**
         * The intent extra read by isNotificationTabSelectionRequired.
         */
        const val SELECT_NOTIFICATION_TAB = "select_notification_tab"
        private val LOG = LoggerFactory.getLogger(MainActivity::class.java)
        const val DEFAULT_TAB_PREFERENCE_KEY = R.id.menu_access
        const val DEFAULT_TAB_PREFERENCE_VALUE = "access"
        /**
         * Translates between navigation menu ids and the strings saved as lastSelectedTab. It is
         * read in both directions, by the item listener and by onResume.
         */
        val TAB_PREFERENCE_KEYS = mapOf(
            R.id.menu_digital_id to "digitalId",
            R.id.menu_access to DEFAULT_TAB_PREFERENCE_VALUE,
            R.id.menu_notifications to "notifications"
        )
    }
}
