/*
 * Drives the SDK's reader handling through the app's screens under Robolectric: Bluetooth LE
 * readers that advertise, an NFC reader that is tapped, and Salto locks, with credentials
 * registered through CloudFixture and PIN prompts answered through Uaf. Most tests ready the phone
 * with phone(), open the Access tab with accessTab(), and then move the main looper's clock so
 * that scans, timeouts and UI updates run. The activities between start and stop are tracked
 * through lifecycle callbacks, so the background test can stop every visible screen. The fixture
 * is stopped after each test.
 */
package com.mellarel.security.mobileaccess

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.os.Vibrator
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.dorrotro.android.Uaf
import com.mellarel.security.commandcentrecardholderapp.BehindCheckApplication
import com.mellarel.security.commandcentrecardholderapp.PhoneRunner
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator
import com.mellarel.security.commandcentrecardholderapp.model.localise
import com.mellarel.security.commandcentrecardholderapp.ui.BackgroundScanningConfigurationActivity
import com.mellarel.security.commandcentrecardholderapp.ui.ConnectionSensitivityConfigurationActivity
import com.mellarel.security.commandcentrecardholderapp.ui.MainActivity
import com.mellarel.security.commandcentrecardholderapp.ui.NfcReturnToReaderActivity
import com.mellarel.security.commandcentrecardholderapp.ui.ReaderConfigurationActivity
import com.mellarel.security.commandcentrecardholderapp.ui.ReaderRowViewHolder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import readers.BleReader
import readers.NfcReader
import readers.SaltoLock
import cloud.CloudItems
import java.time.Instant
import java.util.UUID
import java.time.Duration

/**
 * The SDK's reader side through the app's screens, with reader stand-ins and a credential
 * registered at the cloud stand-in (site 1, PIN 1234).
 */
@RunWith(PhoneRunner::class)
@Config(application = BehindCheckApplication::class)
class ReadersTest {
    /**
     * JUnit 4 builds a new instance for every test, so each test gets its own fixture, which
     * stop() ends.
     */
    private val fixture = CloudFixture()
    /**
     * These are getters rather than stored values, so each use reads the current Uaf.app and the
     * fixture's SDK.
     */
    private val app get() = Uaf.app
    private val sdk get() = fixture.mobileAccess
    /**
     * Holds the started activities in start order; the set is kept by the callbacks registered
     * below.
     */
    private val started = LinkedHashSet<Activity>()
    /**
     * Set only by accessTab, so tests that use it must call accessTab first or the lateinit read
     * throws.
     */
    private lateinit var mainScreen: ActivityController<MainActivity>

    /**
     * The callbacks are registered in the constructor, so every activity started during the test
     * is tracked.
     */
    init {
        app.registerActivityLifecycleCallbacks(object : android.app.Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) { started.add(activity) }
            override fun onActivityStopped(activity: Activity) { started.remove(activity) }
            override fun onActivityCreated(activity: Activity, state: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    @After
    fun stop() = fixture.stop()

    /** Bluetooth and location on with the scanning permissions, and a registered credential: its id. */
    private fun phone(): String {
        // Declares BLE, grants the scan, connect and fine and background location permissions, and
        // turns on location and the adapter, so that the tab lists readers and not a Bluetooth or
        // permission row.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        BluetoothAdapter.getDefaultAdapter().enable()
        // The credential is registered last; readers are later told to grant the id it returns.
        return fixture.registerCredential().id
    }

    /** The Access tab with scanning on, and a reader of site 1 that lets the credential in. */
    private fun accessTab(actions: Map<Byte, String> = emptyMap()): Pair<Activity, BleReader> {
        val credentialId = phone()
        // Set before the screen is built, so it is already on when MainActivity starts.
        ServiceLocator.sharedLocator.preferences.shouldBeScanning = true
        mainScreen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainScreen.get()
        // nextStartedActivity removes one intent on each call, so this loop drains everything the
        // main screen started and later checks see only new starts.
        while (shadowOf(app).nextStartedActivity != null) {}
        val door = BleReader(fixture.cloud, "00:11:22:33:44:55", "Front Door", 1, 70, 40, false, actions)
        // The credential is granted before the first advertisement; under the default sensitivity
        // -60 is MEDIUM (see the sensitivity test), so the row shows without automatic access.
        door.grant(credentialId)
        door.advertise(-60)
        return main to door
    }

    /** The rows of a screen's list, by reader name, permission message or option name. */
    private fun rows(screen: Activity, list: Int, idle: Boolean = true): Map<String, View> {
        // With idle false, a click lands before the queued main-thread work runs, which the
        // background-mode test needs.
        if (idle) shadowOf(Looper.getMainLooper()).idle()
        val view = screen.findViewById<RecyclerView>(list)
        // A RecyclerView that is not attached lays out no children; measuring it and laying it out
        // in a 1080 by 4000 box creates the rows that childCount counts.
        view.measure(0, 0); view.layout(0, 0, 1080, 4000)
        // Each row is keyed by the text of the first of the three views it has; rows with none are
        // dropped, and with a repeated text toMap keeps the last row.
        return (0 until view.childCount).map { view.getChildAt(it) }.mapNotNull { row ->
            listOf(R.id.readerNameTextView, R.id.image_row_text, R.id.connection_sensitivity_label)
                .firstNotNullOfOrNull { row.findViewById<TextView>(it) }?.let { it.text.toString() to row }
        }.toMap()
    }

    /**
     * ShadowToast keeps the latest toast, so this becomes true once any toast has been shown in
     * this test.
     */
    private fun toastShown() = ShadowToast.getLatestToast() != null

    @Test
    fun nearbyReadersAppearWithTheirDistanceAndDropOut() {
        val updates = ArrayList<Pair<ReaderDistance, ReaderUpdateType>>()
        // Added before accessTab, so even the first advertisement's update is recorded; only Front
        // Door's updates are kept, in the order they arrive.
        sdk.addReaderUpdateListener { reader, type -> if (reader.name == "Front Door") updates.add(reader.readerDistance to type) }
        val (main, door) = accessTab()
        val other = BleReader(fixture.cloud, "00:11:22:33:44:66", "Back Door", 1, 70, 40, false, emptyMap())

        assertEquals(setOf("Front Door"), rows(main, R.id.readersRecyclerView).keys)
        // -80 is beyond the 70 dB limit, so Front Door turns FAR and loses its row while Back
        // Door, at -41, keeps showing.
        door.advertise(-80)
        // the other reader keeps advertising while the first goes quiet
        repeat(6) { other.advertise(-41); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        assertEquals(setOf("Back Door"), rows(main, R.id.readersRecyclerView).keys)
        // Six more quiet seconds make Front Door unavailable, the third recorded update, still at
        // FAR.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))

        assertEquals(listOf(ReaderDistance.MEDIUM to ReaderUpdateType.ATTRIBUTES_CHANGED, ReaderDistance.FAR to ReaderUpdateType.ATTRIBUTES_CHANGED,
            ReaderDistance.FAR to ReaderUpdateType.READER_UNAVAILABLE), updates)

        // The SDK's state as the tab's rows: Bluetooth off, then a permission missing until it is granted
        BluetoothAdapter.getDefaultAdapter().disable()
        // The tab reacts to the state-change broadcast, which is sent here explicitly after the
        // adapter is disabled.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        assertEquals(setOf(main.getString(R.string.ble_off_title)), rows(main, R.id.readersRecyclerView).keys)
        // Pausing and then resuming, as when the user comes back to the app, makes the tab check
        // its permissions again.
        val back = { InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(main); callActivityOnResume(main) } }
        BluetoothAdapter.getDefaultAdapter().enable()
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        back()
        assertEquals(setOf(main.getString(R.string.bluetooth_connect_denied_title)), rows(main, R.id.readersRecyclerView).keys)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        back()
        // All permissions are back and no reader has advertised since, so the list has no rows.
        assertEquals(emptySet<String>(), rows(main, R.id.readersRecyclerView).keys)
    }

    @Test
    fun tappingAReaderOpensTheDoorThroughTheSignedChallenge() {
        val (main, _) = accessTab()

        // A tap on the row requests access; play answers the PIN prompt with 1234 until a toast
        // appears.
        rows(main, R.id.readersRecyclerView).getValue("Front Door").performClick()
        Uaf.play(Uaf.pin("1234")) { toastShown() }

        assertEquals(main.getString(R.string.access_granted), ShadowToast.getTextOfLatestToast())
    }

    /** The Front Door's actions button tapped: the sheet, with its list once [pin] is typed. */
    private fun actionSheet(main: Activity, pin: String? = "1234"): Fragment {
        // Opens the sheet from the row's actions button; idle lets the fragment transaction commit
        // before the lookup by tag.
        rows(main, R.id.readersRecyclerView).getValue("Front Door").findViewById<View>(R.id.show_actions_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The !! ends the test at once if no fragment was added under this tag.
        val sheet = (main as MainActivity).supportFragmentManager.findFragmentByTag("DOOR_ACTION_FRAGMENT")!!
        // A null pin leaves the prompt unanswered, for tests that need the sheet still waiting on
        // it.
        if (pin != null) Uaf.play(Uaf.pin(pin)) { sheet.view?.findViewById<RecyclerView>(R.id.door_action_list) != null }
        return sheet
    }

    @Test
    fun anAccessActionPassedThroughAParcelSendsTheSameRequest() {
        // A credential that always returns the same three bytes makes both message builds
        // comparable byte for byte.
        val credential = FidoCredential { byteArrayOf(1, 2, 3) }
        // setDataPosition(0) rewinds the parcel, so createFromParcel reads from its start.
        val parcel = Parcel.obtain().apply { AuthenticationAction.access().writeToParcel(this, 0); setDataPosition(0) }

        assertArrayEquals(AuthenticationAction.access().getMessageBytes(credential), AuthenticationAction.CREATOR.createFromParcel(parcel).getMessageBytes(credential))
    }

    @Test
    fun theReadersActionsAreListedAndTheChosenOneRuns() {
        // The sheet lists the reader's actions in the map's order, followed by the built-in access
        // action.
        val (main, _) = accessTab(mapOf(1.toByte() to "Arm", 3.toByte() to "Mode 1"))

        val list = actionSheet(main).requireView().findViewById<RecyclerView>(R.id.door_action_list)
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        val items = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(listOf("Arm", "Mode 1", main.getString(R.string.access_door_action)), items.map { it.findViewById<TextView>(R.id.title).text.toString() })
        // Runs Arm; the success toast puts the action's name into the override_successful text.
        items[0].performClick()
        Uaf.play(Uaf.pin("1234")) { toastShown() }

        assertEquals(String.format(main.getString(R.string.override_successful), "Arm"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anActionSheetOpenWhenTheScreenIsRecreatedIsClosed() {
        accessTab(mapOf(1.toByte() to "Arm"))
        actionSheet(mainScreen.get())
        // The screen is stopped before its state is saved, as Android does when the app leaves the
        // screen.
        mainScreen.pause().stop()
        val state = Bundle().also { mainScreen.saveInstanceState(it) }

        // turned, then brought back after the process ended
        mainScreen.recreate()
        // A new activity built from the saved bundle, as after the process has ended, while
        // recreate() above covers the rotation; neither may show the sheet.
        val restored = Robolectric.buildActivity(MainActivity::class.java).setup(state).get()

        // Idle lets any restored fragment be added or removed before the lookups.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(mainScreen.get().supportFragmentManager.findFragmentByTag("DOOR_ACTION_FRAGMENT"))
        assertNull(restored.supportFragmentManager.findFragmentByTag("DOOR_ACTION_FRAGMENT"))
    }

    @Test
    fun anEnumerationFailingAfterTheScreenClosedIsDropped() {
        // second takes the reader from the pair; the screen itself is reached through mainScreen.
        val door = accessTab(mapOf(1.toByte() to "Arm")).second
        actionSheet(mainScreen.get(), pin = null)
        // The screen is destroyed while the sheet still waits on the unanswered PIN prompt.
        mainScreen.pause().stop().destroy()
        var left = false

        // the reader leaves at the PIN prompt: its error has no sheet or screen to go to
        Uaf.play({ door.leave(); left = true }) { left }
        // The test passes as long as nothing throws while the failure is delivered during this
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun automaticAccessInTheBackgroundVibratesAndPostsTheUnlockNotification() {
        phone()
        val settings = Robolectric.buildActivity(BackgroundScanningConfigurationActivity::class.java).setup().get()
        // Chooses BACKGROUND_BALANCED on its settings screen, with every permission already
        // granted by phone().
        rows(settings, R.id.scan_frequency_recycler_view).getValue(BluetoothScanMode.BACKGROUND_BALANCED.localise(settings)).performClick()
        sdk.setScanning(true)
        // toList copies the set first, because onActivityStopped removes from it during the loop
        // and iterating the set itself would throw.
        started.toList().forEach { InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(it); callActivityOnStop(it) } }
        val door = BleReader(fixture.cloud, "00:11:22:33:44:55", "Front Door", 1, 70, 40, false, emptyMap())

        // -30 is within the 40 dB automatic limit, so access runs without a tap.
        door.advertise(-30)
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        // single() fails unless exactly one notification was posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("com.mellarel.security.commandcentrecardholderapp.UnlockNotificationChannelId", notification.channelId)
        assertEquals("Tap to open Front Door", notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun aBackgroundModeAsksForLocationFirstAndKeepsItsHint() {
        val settings = Robolectric.buildActivity(BackgroundScanningConfigurationActivity::class.java).setup().get()
        val choose = { mode: BluetoothScanMode, idle: Boolean -> rows(settings, R.id.scan_frequency_recycler_view, idle).getValue(mode.localise(settings)).performClick() }

        // Chosen with no location permission granted at all.
        choose(BluetoothScanMode.BACKGROUND_BALANCED, true)
        // from Android 11 a request naming background location with the location not granted is ignored
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(settings).lastRequestedPermission.requestedPermissions.toList())

        // the hint's banner closing, and wanted again before its next frame
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // FOREGROUND_ONLY hides the banner; BACKGROUND_BALANCED is then clicked without idling, so
        // it comes before the queued hiding work runs.
        choose(BluetoothScanMode.FOREGROUND_ONLY, true)
        choose(BluetoothScanMode.BACKGROUND_BALANCED, false)
        // Three seconds let any delayed hiding finish before the banner's visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.simple_banner_root_background_access_config).visibility)
    }

    @Test
    fun aRowsAccessDecisionKeepsItsColourWhileAnotherRowIsReset() {
        // Rows are inflated under the app theme, as they would be inside an activity.
        val themed = ContextThemeWrapper(app, R.style.AppTheme)
        val rowView = { LayoutInflater.from(themed).inflate(R.layout.viewholder_reader_row, FrameLayout(themed), false) }
        // Both holders come from the same layout resource; the decided row must keep its green
        // filter after the other row is reset.
        val (decided, other) = List(2) { ReaderRowViewHolder(rowView()) }

        decided.enterAccessDecisionScreenState(AccessResultImpl("phone", 1))
        other.enterDisconnectedScreenState()

        // The decision shows as a green SRC_ATOP filter on the proximity image.
        assertEquals(PorterDuffColorFilter(app.getColor(R.color.text_green), PorterDuff.Mode.SRC_ATOP),
            decided.itemView.findViewById<ImageView>(R.id.proximity_image_view).drawable.colorFilter)
    }

    @Test
    fun anNfcReaderOpensAfterTheUserReturnsToIt() {
        val credentialId = phone()
        sdk.setIsNfcPreferred(true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Drains the activities the main screen started, so the loop below sees only those started
        // by the tap.
        while (shadowOf(app).nextStartedActivity != null) {}
        val lobby = NfcReader(fixture.cloud, "Lobby", 1)
        lobby.grant(credentialId)
        // setupService creates the service and calls its onCreate; it is the phone side that the
        // reader taps.
        val phone = Robolectric.setupService(NfcAccessService::class.java)

        // The return screen's animation repeats for ever: frames only as the clock is moved
        ShadowChoreographer.setPaused(true)
        // The first tap gives no decision and starts the app's screens.
        assertNull(lobby.tap(phone))
        var returnScreen: Activity? = null
        var decision: Byte? = null
        // until repeats the block until it returns true. Each started intent is built into its
        // activity, the return screen is kept, any other screen gets the PIN, and once the return
        // screen exists another tap is tried for a decision.
        CloudFixture.until {
            shadowOf(app).nextStartedActivity?.let { started ->
                val screen = Robolectric.buildActivity(Class.forName(started.component!!.className).asSubclass(Activity::class.java), started).setup().get()
                if (screen is NfcReturnToReaderActivity) returnScreen = screen else Uaf.pin("1234")(screen)
            }
            returnScreen != null && lobby.tap(phone).also { decision = it } != null
        }

        assertEquals(1.toByte(), decision)
        // Once the reader has decided, the return screen finishes itself.
        assertTrue(returnScreen!!.isFinishing)
    }

    @Test
    fun readerConfigurationListsTheSitesAdvertisements() {
        phone()
        val controller = Robolectric.buildActivity(ReaderConfigurationActivity::class.java).setup()
        val configuration = controller.get()
        val door = BleReader(fixture.cloud, "00:11:22:33:44:55", "Front Door", 1, 70, 40, false, emptyMap())
        // A reader of site 2 advertising, which the screen leaves out.
        BleReader(fixture.cloud, "00:11:22:33:44:66", "Elsewhere", 2, 70, 40, false, emptyMap()).advertise(-50)
        // The screen shows the average of three advertisements, at most every 200 ms
        repeat(4) { Thread.sleep(250); door.advertise(-55) }

        val row = rows(configuration, R.id.readerConfigurationRecyclerView)
        assertEquals(setOf("Front Door"), row.keys)
        assertEquals("-55", row.getValue("Front Door").findViewById<TextView>(R.id.topTextView).text.toString())
        // The top text shows the averaged -55 and the bottom text shows 55 without its sign.
        assertEquals("55", row.getValue("Front Door").findViewById<TextView>(R.id.bottomTextView).text.toString())

        // The screen's scan fails, and starts again at the next state change (the location switched
        // off, only a warning from Android 12); it ends with the screen
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        // Fails the screen's latest scan with an internal error, as the scanner would report it.
        scanner.activeScans.last().scanCallback()!!.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        // The 250 ms pause passes the 200 ms limit. -45 shows as -45, not as (-55 - 55 - 45) / 3,
        // so the restarted scan averages afresh.
        Thread.sleep(250); door.advertise(-45)
        assertEquals("-45", rows(configuration, R.id.readerConfigurationRecyclerView).getValue("Front Door").findViewById<TextView>(R.id.topTextView).text.toString())
        // Taken before destroy so that the check below names this screen's own callback.
        val screensScan = scanner.activeScans.last().scanCallback()
        controller.pause().stop().destroy()
        // Once the screen is destroyed, its callback is no longer registered with the scanner.
        assertFalse(screensScan in scanner.scanCallbacks)
    }

    @Test
    fun aSaltoKeyOpensTheLockOfItsServer() {
        // CloudItems is attached to the fixture's cloud to hold the Salto key.
        val items = CloudItems.attach(fixture.cloud)
        val credentialId = phone()
        val server = UUID.randomUUID()
        val secret = "secret of the Salto server".toByteArray()
        // The key is issued with the server's secret for this credential and is valid for an hour;
        // the lock below is built with the same server id and secret.
        items.addSaltoKey(credentialId, server, "East wing", SaltoLock.issueKey(secret, credentialId, Instant.now().plusSeconds(3600)), null)
        var synced = false
        sdk.syncCredentialItemUpdates { synced = true }
        // The key reaches the SDK only through the item sync, so the test waits for its callback.
        CloudFixture.until { synced }
        var key: SaltoKeyIdentifier? = null
        // Nothing else runs before key!! below, so the listener must be called with the synced key
        // when it is added; single() fails unless exactly one key came.
        sdk.addSaltoUpdateListener { added, _ -> key = added.single() }
        val lock = SaltoLock("00:11:22:33:44:77", server, secret)
        var found = false
        var result: SaltoAccessResult? = null

        sdk.startOpeningSaltoDoor(key!!, object : SaltoAccessListener {
            override fun onPeripheralFound() { found = true }
            override fun onSaltoAccessCompleted(saltoAccessResult: SaltoAccessResult?, error: SaltoError?) { result = saltoAccessResult }
        })
        lock.advertise(-50)
        // Idle lets the scan find the lock and the exchange with it finish.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(found)
        assertEquals(SaltoAccessDecision.ONE, result!!.saltoAccessDecision)
    }

    /** The Access tab's reader, as the SDK reports it. */
    private fun heard(actions: Map<Byte, String> = emptyMap()): Pair<ReaderAttributes, BleReader> {
        var heard: ReaderAttributes? = null
        // Keeps the last reported attributes, which after accessTab are Front Door's.
        sdk.addReaderUpdateListener { reader, _ -> heard = reader }
        val door = accessTab(actions).second
        // The !! fails if no update came during accessTab.
        return heard!! to door
    }

    @Test
    fun anActionTheReaderDoesNotOfferFails() {
        val reader = heard(mapOf(1.toByte() to "Arm")).first
        // An action built directly from TLVs that the reader, which offers only Arm, does not
        // list; requesting it must end in Unexpected.
        val armMode2 = AuthenticationAction(TLVWrapper(ReaderProtocol.TAG_ACTION, TLVWrapper(0x8008.toShort(), 7.toByte()), TLVWrapper(0x800C.toShort(), "Arm Mode 2".toByteArray())))
        var error: ReaderConnectionError? = null

        sdk.requestReaderAction(reader, armMode2) { _, _, e -> error = e }
        Uaf.play(Uaf.pin("1234")) { error != null }

        assertTrue(error is ReaderConnectionError.Unexpected)
    }

    @Test
    fun aReaderThatDropsOutMidConnectionClosedIt() {
        val (reader, door) = heard()
        var error: ReaderConnectionError? = null

        sdk.requestAccess(reader, object : AccessListener {
            override fun onAccessStarted(reader: Reader) {}
            override fun onAccessCompleted(reader: Reader, accessResult: AccessResult?, e: ReaderConnectionError?) { error = e }
        })
        // The reader leaves while the PIN prompt waits; play stops once the completion callback
        // reports an error.
        Uaf.play({ door.leave() }) { error != null }

        assertTrue(error is ReaderConnectionError.RemoteClose)
    }

    @Test
    fun theDistanceThresholdsShrinkWithTheSensitivity() {
        val door = heard().second
        // Automatic access is off, so a reading within the near limit is only reported and does
        // not open the door.
        sdk.setAutomaticAccessEnabled(false)
        val distances = ArrayList<ReaderDistance>()
        // Registered after heard(), so updates from before the sensitivity changes are not
        // recorded.
        sdk.addReaderUpdateListener { reader, _ -> distances.add(reader.readerDistance) }

        val settings = Robolectric.buildActivity(ConnectionSensitivityConfigurationActivity::class.java).setup().get()
        for (sensitivity in BluetoothConnectionSensitivity.values()) {
            rows(settings, R.id.sensitivity_recycler_view).getValue(sensitivity.localise(settings)).performClick()
            // At 1.0 the limits are 40 and 70, giving -38 NEAR and -60 MEDIUM; at 0.9 they are 36
            // and 63, so both are MEDIUM; at 0.8 they are 32 and 56, giving -38 MEDIUM and -60
            // FAR.
            door.advertise(-38)
            door.advertise(-60)
        }

        // automatic within 40 dB, manual within 70 dB, times 1.0, 0.9 and 0.8
        assertEquals(listOf(ReaderDistance.NEAR, ReaderDistance.MEDIUM, ReaderDistance.MEDIUM, ReaderDistance.MEDIUM,
            ReaderDistance.MEDIUM, ReaderDistance.FAR), distances)
    }
}
