package com.mellarel.security.mobileaccess

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.location.LocationManager
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentrecardholderapp.BehindCheckApplication
import com.mellarel.security.commandcentrecardholderapp.PhoneRunner
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator
import com.mellarel.security.commandcentrecardholderapp.Util
import com.mellarel.security.commandcentrecardholderapp.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import readers.BleReader
import android.app.Activity
import android.util.Base64
import android.view.View
import cloud.CloudStandIn
import com.dorrotro.android.Uaf
import com.dorrotro.android.client.appsdk.AppSDK2
import com.dorrotro.android.client.appsdk.AppSDKFactory
import com.dorrotro.android.client.appsdk.ProtocolType
import com.google.gson.Gson
import com.google.gson.JsonParser
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(PhoneRunner::class)
@Config(application = BehindCheckApplication::class)
class ReadersTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val sdk get() = ServiceLocator.sharedLocator.mobileAccess

    /** A phone with Bluetooth and location on, and the permissions scanning needs. */
    private fun bluetoothOn() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        BluetoothAdapter.getDefaultAdapter().enable()
    }

    private fun credentialAt(facilityId: Int) {
        SQLiteDatabase.openDatabase(File(Util.getDatabaseDirectory(app), "cc_cardholder_app_db.db").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("INSERT INTO MobileCredential(CredentialID, FacilityId, FacilityName, RegisteredDate, SecondFactor, Revoked, SessionUri) VALUES(?,?,?,?,?,?,?)",
                arrayOf(ByteArray(16) { i -> i.toByte() }, facilityId, "Head Office", 0L, 0, 0, "https://localhost/session"))
        }
    }

    /** TEMP until CloudFixture: a key registered under the app's facet and its credential row. */
    private fun registered(facilityId: Int): Pair<CloudStandIn, String> {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES or PackageManager.GET_SERVICES)
        Uaf.signThisApp()
        info.signatures = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SIGNATURES).signatures
        shadowOf(app.packageManager).installPackage(info)
        val sdk2 = AppSDK2(app).addAppSDK(AppSDKFactory.createInstance(ProtocolType.UAF))
        val rpData = AppSDK2.RPData().apply { callerActivity = Robolectric.buildActivity(Activity::class.java).setup().get() }
        val message = Gson().toJson(mapOf("version" to "1.0", "operation" to "INIT_REG", "protocol" to "uaf_1.0", "protocolMessage" to Uaf.registration(Uaf.PIN_POLICY, Uaf.facetIdOf(app.packageName))))
        val data = Uaf.drive(Uaf.pin("1234", "1234")) {
            sdk2.initOperation(AppSDK2.Operation.REG, rpData)
            sdk2.process(rpData, Base64.encodeToString(message.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP))
        }
        val uafMessage = JsonParser.parseString(String(Uaf.fromBase64Url(data.message))).asJsonObject["protocolMessage"].asString
        val krd = Uaf.tlvs(Uaf.assertion(Uaf.firstResponse(uafMessage), Uaf.REG_ASSERTION).getValue(Uaf.KRD).value)
        credentialAt(facilityId)
        val id = Base64.encodeToString(ByteArray(16) { i -> i.toByte() }, Base64.NO_WRAP)
        CloudStandIn.keys[id] = krd.getValue(Uaf.PUB_KEY).value
        CloudStandIn.ids[id] = Uaf.base64Url(krd.getValue(Uaf.KEYID).value)
        return CloudStandIn() to id
    }

    private fun rows(main: Activity): Map<String, View> {
        shadowOf(Looper.getMainLooper()).idle()
        val list = main.findViewById<RecyclerView>(R.id.readersRecyclerView)
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<TextView>(R.id.readerNameTextView) != null }
            .associateBy { it.findViewById<TextView>(R.id.readerNameTextView).text.toString() }
    }

    @Test
    fun tappingAReaderOpensTheDoorWithTheSignedChallenge() {
        bluetoothOn()
        val (cloud, credentialId) = registered(1)
        ServiceLocator.sharedLocator.preferences.shouldBeScanning = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val door = BleReader(cloud, "00:11:22:33:44:55", "Front Door", 1, 70, 40, false, emptyMap())
        door.grant(credentialId)
        door.advertise(-60)

        while (shadowOf(app).nextStartedActivity != null) {}
        rows(main).getValue("Front Door").performClick()
        Uaf.play(Uaf.pin("1234")) { ShadowToast.getLatestToast() != null }

        assertEquals(main.getString(R.string.access_granted), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun nearbyReadersAppearWithTheirDistanceAndDropOut() {
        bluetoothOn()
        credentialAt(1)
        ServiceLocator.sharedLocator.preferences.shouldBeScanning = true
        val updates = ArrayList<Pair<ReaderDistance, ReaderUpdateType>>()
        sdk.addReaderUpdateListener { reader, type -> updates.add(reader.readerDistance to type) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val door = BleReader(null, "00:11:22:33:44:55", "Front Door", 1, 70, 40, false, emptyMap())

        door.advertise(-60)
        shadowOf(Looper.getMainLooper()).idle()
        val list = main.findViewById<RecyclerView>(R.id.readersRecyclerView)
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        val names = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.readerNameTextView)?.text?.toString() }
        assertEquals(listOf("Front Door"), names)
        door.advertise(-30)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))

        assertEquals(listOf(ReaderDistance.MEDIUM to ReaderUpdateType.ATTRIBUTES_CHANGED, ReaderDistance.NEAR to ReaderUpdateType.ATTRIBUTES_CHANGED,
            ReaderDistance.NEAR to ReaderUpdateType.READER_UNAVAILABLE), updates)
    }
}
