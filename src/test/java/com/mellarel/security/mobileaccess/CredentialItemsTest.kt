/*
 * Adds items to the cloud through CloudItems and checks how the SDK's sync brings them into the
 * app: notifications, digital IDs, one-time codes, Salto keys, site keys, push messages, paging,
 * deletion, and a new sign-in after a 401. Each test gets a fresh fixture and a credential
 * registered in @Before. @After resets Clock's wrapper and stops the cloud. sync() starts the same
 * update the tabs' refresh does and answers any prompts the caller passes. It returns the error,
 * or null on success. The code tests set Clock's wrapper to a TestScheduler so the time can be
 * placed exactly.
 */
package com.mellarel.security.mobileaccess

import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cloud.CloudItems
import com.dorrotro.android.Screen
import com.dorrotro.android.Uaf
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import com.mellarel.security.commandcentrecardholderapp.BehindCheckApplication
import com.mellarel.security.commandcentrecardholderapp.FirebaseNotificationService
import com.mellarel.security.commandcentrecardholderapp.PhoneRunner
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.RecyclerViewTableAdapter
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator
import com.mellarel.security.commandcentrecardholderapp.ui.ChangeSaltoKeyFragment
import com.mellarel.security.commandcentrecardholderapp.ui.CredentialDetailsActivity
import com.mellarel.security.commandcentrecardholderapp.ui.DigitalIdFullscreenActivity
import com.mellarel.security.commandcentrecardholderapp.ui.MainActivity
import com.mellarel.security.commandcentrecardholderapp.ui.MfaAuthenticatorActivity
import com.mellarel.security.commandcentrecardholderapp.ui.NotificationDetailsFragment
import com.mellarel.security.commandcentrecardholderapp.ui.NotificationFragment
import com.mellarel.security.utils.Clock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rx.schedulers.TestScheduler
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The credential's items as the cloud issues them (the cloud stand-in's updates pages), through
 * the SDK's sync into the app's tabs and screens.
 */
@RunWith(PhoneRunner::class)
@Config(application = BehindCheckApplication::class)
class CredentialItemsTest {
    private val fixture = CloudFixture()
    /**
     * Attached to this test's cloud, so the items added here are served to the registered
     * credential.
     */
    private val items = CloudItems.attach(fixture.cloud)
    private lateinit var credential: MobileCredential
    private val sdk get() = fixture.mobileAccess

    @Before
    fun register() {
        credential = fixture.registerCredential()
    }

    @After
    fun stop() {
        // Puts back a wrapper that returns its argument unchanged, undoing the TestScheduler the
        // code tests install.
        Clock.setWrapper { it }
        fixture.stop()
    }

    /** Syncs as the tabs' refresh does, playing the PIN prompt of a sign-in when [screens] hold it. */
    private fun sync(vararg screens: Screen): Throwable? {
        var done = false
        var error: Throwable? = null
        // The callback sets the error, null on success, before flagging completion, so play stops
        // only after error holds its final value.
        sdk.syncCredentialItemUpdates { error = it; done = true }
        Uaf.play(*screens) { done }
        return error
    }

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Selecting the menu item on the bottom bar switches the tab. Idling lets the fragment
     * transaction run.
     */
    private fun MainActivity.tab(id: Int) {
        findViewById<BottomNavigationView>(R.id.bottom_navigation_bar).selectedItemId = id
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads a text view from the row at an adapter position. The !! fails if that row has no
     * laid-out holder.
     */
    private fun row(list: RecyclerView, position: Int, id: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id)

    /**
     * A 6×4 image compressed to PNG, giving valid image bytes for the digital ID.
     */
    private fun png() = ByteArrayOutputStream().also { Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    @Test
    fun notificationsTabListsNewestFirstOpensOneAsReadAndDeletesOnSwipe() {
        items.addNotification(credential.id, "Fire drill", "At noon", Instant.parse("2026-01-01T10:00:00Z"))
        items.addNotification(credential.id, "Lift closed", "Level 2", Instant.parse("2026-01-02T10:00:00Z"))
        val main = main()
        sync()
        main.tab(R.id.menu_notifications)

        val badge = main.findViewById<BottomNavigationView>(R.id.bottom_navigation_bar).getBadge(R.id.menu_notifications)!!
        // Both notifications are unread, so the badge shows 2. Opening one below drops it to 1.
        assertEquals(2, badge.number)
        val list = main.findViewById<RecyclerView>(R.id.fragment_notifications_recycler)
        // Lift closed has the later timestamp, so it is listed first.
        assertEquals("Lift closed", row(list, 0, R.id.viewholder_notification_row_site).text.toString())
        assertEquals("Fire drill", row(list, 1, R.id.viewholder_notification_row_site).text.toString())
        // An unread row shows its title in bold.
        assertEquals(Typeface.BOLD, row(list, 0, R.id.viewholder_notification_row_site).typeface.style)

        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        val details = main.supportFragmentManager.fragments.single { it.isVisible } as NotificationDetailsFragment
        assertEquals("Level 2", details.requireView().findViewById<TextView>(R.id.notification_details_body).text.toString())
        assertEquals(1, badge.number)

        main.onBackPressedDispatcher.onBackPressed()
        idle()
        val fragment = main.supportFragmentManager.fragments.single { it is NotificationFragment } as NotificationFragment
        // The swipe is simulated by calling the fragment's handler directly for the second row,
        // index path (1, 0), which is the unread Fire drill.
        fragment.onViewHolderSwipedOut(list, list.findViewHolderForAdapterPosition(1), RecyclerViewTableAdapter.IndexPath(1, 0))
        idle()
        // Five seconds of looper time let delayed work finish before the stored list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(listOf("Lift closed"), stored().map { it.title })
        // Lift closed was opened and Fire drill deleted, so nothing unread is left and the badge
        // hides.
        assertTrue(!badge.isVisible)
    }

    /** The notifications the SDK keeps, as a new listener is told of them. */
    private fun stored(): List<Notification> {
        var stored: List<Notification> = emptyList()
        // stored() relies on the listener being called during add. Removing it straight away keeps
        // it from collecting later updates.
        val listener = NotificationsListener { stored = it.toList() }
        sdk.addNotificationsListener(listener)
        sdk.removeNotificationsListener(listener)
        return stored
    }

    @Test
    fun digitalIdTabShowsEachIdAndATapShowsItFullScreen() {
        // A site key is added alongside the digital ID. Its content is not checked here.
        items.addSiteKey(credential.id, ByteArray(65) { 4 })
        items.addDigitalId(credential.id, byteArrayOf(1), "Staff card", "Suspended", false, png(), png())
        val main = main()
        sync()
        main.tab(R.id.menu_digital_id)

        assertTrue(main.findViewById<TextView>(R.id.digital_id_last_updated_text).text.isNotEmpty())
        assertEquals("Suspended", main.findViewById<TextView>(R.id.digital_id_status_overlay).text.toString())
        main.findViewById<View>(R.id.digital_id_card_constraint_view).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(DigitalIdFullscreenActivity::class.java.name, started.component!!.className)
        Robolectric.buildActivity(DigitalIdFullscreenActivity::class.java, started).setup()
        // The fullscreen activity exposes the shown ID through a static field, and its id is
        // compared by content.
        assertTrue(DigitalIdFullscreenActivity.digitalId!!.id.contentEquals(byteArrayOf(1)))
    }

    @Test
    fun mfaCodesAreComputedFromTheIssuedSecret() {
        // The scheduler's clock is set to 1111111109 s. Clock's wrapper ignores its argument and
        // returns this scheduler, so the SDK reads that time.
        val clock = TestScheduler().apply { advanceTimeTo(1111111109, TimeUnit.SECONDS) }
        Clock.setWrapper { clock }
        // The secret is the bytes of this string in the platform charset.
        items.addTotpSecret(credential.id, "12345678901234567890".toByteArray())
        sync()

        val mfa = Robolectric.buildActivity(MfaAuthenticatorActivity::class.java).setup().get()
        idle()
        val list = mfa.findViewById<RecyclerView>(R.id.totp_code_recycler_view)
        // RFC 6238 appendix B, SHA-1, T = 1111111109 s: 07081804, of which the last 6 digits
        assertEquals("081 804", row(list, 0, R.id.viewholder_authenticator_row_code).text.toString())
        assertEquals("Head Office", row(list, 0, R.id.viewholder_authenticator_row_facility_name).text.toString())
    }

    @Test
    fun totpCodeRollsOverAtThePeriodBoundary() {
        val clock = TestScheduler().apply { advanceTimeTo(1111111109, TimeUnit.SECONDS) }
        Clock.setWrapper { clock }
        items.addTotpSecret(credential.id, "12345678901234567890".toByteArray())
        sync()
        val codes = mutableListOf<TotpCode>()
        // The listener collects every code it is handed, so codes.size counts the updates.
        sdk.addTotpUpdateListener { added, _ -> codes.addAll(added) }

        // 1111111109 s falls in the period from 1111111080 s to 1111111110 s. One millisecond
        // before that period ends, only its code has been delivered.
        clock.advanceTimeTo(1111111110000 - 1, TimeUnit.MILLISECONDS)
        idle()
        assertEquals(listOf("081804"), codes.map { it.totpCode })
        // At 1111111110000 ms a new 30-second period starts. It ends at 1111111140000 ms, as the
        // bounds asserted below show.
        clock.advanceTimeTo(1111111110000, TimeUnit.MILLISECONDS)
        // The second code is delivered through posted work, so the test polls for it rather than
        // idling once.
        CloudFixture.until { codes.size == 2 }
        // T = 1111111111 s of the RFC is in this period: 14050471
        assertEquals("050471", codes[1].totpCode)
        assertEquals(1111111110000, codes[1].timePeriodStart)
        assertEquals(1111111140000, codes[1].timePeriodEnd)
    }

    @Test
    fun saltoKeysAppearOnTheAccessTabAndTheSiteCanBeChanged() {
        val east = UUID.randomUUID()
        val west = UUID.randomUUID()
        items.addSaltoKey(credential.id, east, "East wing", "key-east", null)
        // East wing has no expiry; West wing expires an hour from now.
        items.addSaltoKey(credential.id, west, "West wing", "key-west", Instant.now().plusSeconds(3600))
        val main = main()
        sync()
        main.tab(R.id.menu_access)

        main.findViewById<View>(R.id.saltoChangeSiteButton).performClick()
        idle()
        val sheet = main.supportFragmentManager.fragments.single { it is ChangeSaltoKeyFragment }
        val keys = sheet.requireView().findViewById<RecyclerView>(R.id.change_salto_recycler_view)
        assertEquals("West wing", row(keys, 1, R.id.salto_site_name).text.toString())
        keys.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Clicking a row stores that row's server id as the selected Salto server in the shared
        // preferences.
        assertEquals(west, ServiceLocator.sharedLocator.preferences.selectedSaltoServer!!.saltoServerId)
    }

    @Test
    fun credentialDetailsShowTheSiteAndDeviceKeys() {
        val siteKey = ByteArray(65) { (it + 4).toByte() }
        items.addSiteKey(credential.id, siteKey)
        sync()

        val details = Robolectric.buildActivity(CredentialDetailsActivity::class.java,
            Intent().putExtra(CredentialDetailsActivity.EXTRA_MOBILE_CREDENTIAL_ID, credential.id)).setup().get()
        // The site key is shown as lower-case hex, two digits per byte. The bytes 4, 5, 6, … give
        // 040506…, 130 digits for 65 bytes.
        assertEquals(siteKey.joinToString("") { "%02x".format(it) }, details.findViewById<TextView>(R.id.site_e2e_key).text.toString())
        // The device key text must be 04 followed by 128 hex digits, 65 bytes in all.
        assertTrue(details.findViewById<TextView>(R.id.credential_e2e_key_text).text.matches(Regex("04[0-9a-f]{128}")))
    }

    @Test
    fun cloudTroubleIsShownOnTheNotificationsTab() {
        sync()
        val main = main()
        main.tab(R.id.menu_notifications)
        // Notifications are disabled before the failing sync, so the states reported afterwards
        // include that as well.
        shadowOf(main.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        fixture.stop()

        // With the cloud stopped, the sync returns an error and the notifications tab shows the
        // connection message in its banner.
        assertTrue(sync() != null)
        val banner = main.findViewById<View>(R.id.simple_banner_root_notifications).findViewById<TextView>(R.id.banner_message)
        assertEquals(main.getString(R.string.error_cloud_connection_error), banner.text.toString())
        var states: Collection<SdkFeatureState> = emptyList()
        // A new listener is told the current states when it is added, which is what the assertion
        // reads.
        sdk.addSdkFeatureStateListener(object : SdkFeatureStateListener {
            override fun onFeatureStatesChanged(featureStates: Collection<SdkFeatureState>) { states = featureStates }
            override fun onFeatureError(error: Error) {}
        })
        assertEquals(setOf(SdkFeatureState.ERROR_CLOUD_CONNECTION_FAILED, SdkFeatureState.ERROR_NOTIFICATIONS_DISABLED), states.toSet())
    }

    @Test
    fun pushTokenIsPostedAndAPushShowsTheNotificationAndSyncs() {
        val push = Robolectric.setupService(FirebaseNotificationService::class.java)
        push.onNewToken("push-token-1")
        // The token reaches the cloud asynchronously, so the test polls until the cloud has
        // recorded it.
        CloudFixture.until { items.lastToken(credential.id) != null }
        assertEquals("push-token-1", items.lastToken(credential.id))

        // addNotification returns the data map used here as the push payload.
        val data = items.addNotification(credential.id, "Lockdown", "Stay inside", Instant.now())
        push.onMessageReceived(RemoteMessage.Builder("app").setData(data).build())
        // The push leads the SDK to store the notification and the service to post a system
        // notification on the broadcast channel.
        CloudFixture.until { stored().isNotEmpty() }
        assertEquals("Stay inside", stored().single().body)
        val posted = shadowOf(push.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(FirebaseNotificationService.BROADCAST_NOTIFICATION_CHANNEL_ID, posted.channelId)

        // The notification's content intent, opened as a tap would open it, selects the
        // notifications tab.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(posted.contentIntent).savedIntent).setup().get()
        assertEquals(R.id.menu_notifications, main.findViewById<BottomNavigationView>(R.id.bottom_navigation_bar).selectedItemId)
    }

    @Test
    fun aPagedUpdateResumesFromTheStoredNextLink() {
        // PAGE_SIZE + 1 items take two pages, so the first sync must follow the next link to store
        // all of them.
        repeat(CloudItems.PAGE_SIZE + 1) { items.addNotification(credential.id, "Page item $it", "", Instant.now()) }
        sync()
        assertEquals(CloudItems.PAGE_SIZE + 1, stored().size)

        // One more item arrives after the first sync. The second sync must resume from the stored
        // next link and deliver only this one.
        items.addNotification(credential.id, "Later", "", Instant.now())
        val added = mutableListOf<Notification>()
        sdk.addNotificationsListener { added.addAll(it) }
        // Clearing after adding drops whatever the listener is told on registration, so only the
        // second sync's additions remain.
        added.clear()
        assertNull(sync())
        assertEquals(listOf("Later"), added.map { it.title })
        // PAGE_SIZE + 2 in total: nothing lost and nothing repeated.
        assertEquals(CloudItems.PAGE_SIZE + 2, stored().size)
    }

    @Test
    fun aDeletedNotificationDoesNotComeBackOnTheNextSync() {
        items.addNotification(credential.id, "Fire drill", "At noon", Instant.now())
        sync()
        // A notification deleted locally must not be added back by the next sync.
        sdk.deleteNotification(stored().single())

        assertNull(sync())
        assertTrue(stored().isEmpty())
    }

    @Test
    fun a401DuringASyncSignsInAgainOnce() {
        sync()
        items.addNotification(credential.id, "Fire drill", "At noon", Instant.now())
        // The expired session makes the cloud answer 401. The sync signs in again, answering one
        // PIN prompt, and then succeeds.
        items.expireSession(credential.id)

        assertNull(sync(Uaf.pin("1234")))
        assertEquals(listOf("Fire drill"), stored().map { it.title })
    }
}
