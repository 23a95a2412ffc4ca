/*
 * Test helpers for driving a FIDO UAF client under Robolectric. Tests first install packages
 * signed with made-up certificates, so caller and facet checks have something to hash. They then
 * build UAF request JSON with request and send it either as a client intent through askLocalClient
 * or through the App SDK in registerPin. drive runs the blocking call on a worker thread while
 * play, on the test thread, idles the main looper and feeds each started activity to the next
 * scripted Screen. The answers are unpacked with response, assertion and tlvs, down to the tagged
 * fields a test checks.
 */
package com.dorrotro.android

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.os.Process
import android.util.Base64
import android.view.View
import android.widget.TextView
import com.dorrotro.android.client.appsdk.AppSDK2
import com.dorrotro.android.client.appsdk.AppSDKFactory
import com.dorrotro.android.client.appsdk.ProtocolType
import com.dorrotro.android.client.asm.authui.pin.PINActivity
import com.dorrotro.android.client.asm.authui.pin.R
import com.dorrotro.android.client.asm.core.TransactionActivity
import com.dorrotro.android.uaf.framework.service.UafIntentProcessor
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.concurrent.FutureTask

/** A screen the stack starts, and what the user does on it. */
typealias Screen = (Activity) -> Unit

/**
 * Plays the phone, the user and the relying party's server around the FIDO UAF client: signs the
 * packages with test certificates, builds UAF requests as a server does, drives the screens the
 * stack starts and reads the UAFV1TLV assertions of its responses.
 */
object Uaf {
    const val APP_ID = "https://rp.example.com/uaf/facets"
    const val CHALLENGE = "n_1rVKXiuEof6V9sjESwmMVmqXqEH7tWx2FWjAoZoMQ"
    const val ANY_POLICY = """{"accepted":[[{"authenticationAlgorithms":[1],"assertionSchemes":["UAFV1TLV"]}]]}"""
    /**
     * Inserts a userVerification field before authenticationAlgorithms in the one accepted entry,
     * giving {"accepted":[[{"userVerification":4,"authenticationAlgorithms":[1],...}]]} for
     * PIN_POLICY and the value 2 for FINGERPRINT_POLICY.
     */
    val PIN_POLICY = ANY_POLICY.replace("{\"auth", "{\"userVerification\":4,\"auth")
    val FINGERPRINT_POLICY = ANY_POLICY.replace("{\"auth", "{\"userVerification\":2,\"auth")
    const val OTHER_APP = "com.example.relyingparty"
    /**
     * The uid installOtherApp assigns, so a lookup of the packages for this uid finds OTHER_APP.
     */
    const val OTHER_UID = 10123

    // UAF TLV tags (FIDO UAF Registry of Predefined Values)
    const val REG_ASSERTION = 0x3E01
    const val AUTH_ASSERTION = 0x3E02
    const val KRD = 0x3E03
    const val SIGNED_DATA = 0x3E04
    const val SIGNATURE = 0x2E06
    const val ATTESTATION_BASIC_SURROGATE = 0x3E08
    const val KEYID = 0x2E09
    const val FINAL_CHALLENGE_HASH = 0x2E0A
    const val AAID = 0x2E0B
    const val PUB_KEY = 0x2E0C
    const val TRANSACTION_CONTENT_HASH = 0x2E10

    /**
     * Read again on each access, so it returns the application Robolectric set up for the current
     * test.
     */
    val app get() = RuntimeEnvironment.getApplication()

    /** Made-up signing certificates (only ever hashed into facet IDs), never a real one. */
    private fun testCertificate(packageName: String) = Signature("test certificate of $packageName".toByteArray())

    /** Signs this app with a test certificate, as the caller ID and the facet ID need. */
    fun signThisApp() {
        // The app's own package info is fetched, given the test certificate and installed again
        // over itself, so signature lookups by package name return the test certificate.
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES)
        info.signatures = arrayOf(testCertificate(app.packageName))
        shadowOf(app.packageManager).installPackage(info)
        // Maps this process's uid to the package, so a caller lookup by uid resolves to this app.
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
    }

    /** Installs another app, signed with its own test certificate, and gives it its own uid and the granted [permissions]. */
    fun installOtherApp(vararg permissions: String) {
        val info = PackageInfo().apply {
            packageName = OTHER_APP
            signatures = arrayOf(testCertificate(OTHER_APP))
            requestedPermissions = arrayOf(*permissions)
            // Every requested permission is marked granted, with one flag per permission in the
            // same order.
            requestedPermissionsFlags = IntArray(permissions.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
            // The uid is set on the application info and also mapped below, so both ways of
            // looking it up agree on OTHER_UID.
            applicationInfo = ApplicationInfo().apply { packageName = OTHER_APP; uid = OTHER_UID }
        }
        shadowOf(app.packageManager).installPackage(info)
        shadowOf(app.packageManager).setPackagesForUid(OTHER_UID, OTHER_APP)
    }

    /** The facet ID of an Android app: its signing certificate's SHA-1, base64 (UAF 1.0 facet spec). */
    fun facetIdOf(packageName: String) = "android:apk-key-hash:" + Base64.encodeToString(
        MessageDigest.getInstance("SHA-1").digest(testCertificate(packageName).toByteArray()), Base64.NO_PADDING or Base64.NO_WRAP)

    /** The phone's fingerprint sensor, with fingers enrolled. */
    fun fingerprintSensor(enrolledFingers: Int): ShadowFingerprintManager {
        // Robolectric's shadow of the system fingerprint service, with its hardware reported as
        // present.
        val sensor = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        sensor.setIsHardwareDetected(true)
        // Enrols that many fingerprints, so 0 leaves the hardware with none enrolled.
        sensor.setDefaultFingerprints(enrolledFingers)
        return sensor
    }

    /**
     * With the defaults this gives one Reg request for user alice with the fixed challenge, and
     * another appID puts the request under a different app ID.
     */
    fun registration(policy: String, appID: String = APP_ID) = request("Reg", appID, """"challenge":"$CHALLENGE","username":"alice","policy":$policy""")

    /**
     * A transaction text is sent as one text/plain entry, encoded as base64url without padding.
     * Without a text, the transaction key is left out entirely.
     */
    fun authentication(policy: String, transactionText: String? = null) = request("Auth", APP_ID, """"challenge":"$CHALLENGE","policy":$policy""" +
        (transactionText?.let { ""","transaction":[{"contentType":"text/plain","content":"${base64Url(it.toByteArray())}"}]""" } ?: ""))

    fun deregistration(aaid: String, keyID: String) = request("Dereg", APP_ID, """"authenticators":[{"aaid":"$aaid","keyID":"$keyID"}]""")

    /**
     * Each message is a JSON array of one request whose serverData is sd- followed by the
     * operation, such as sd-Reg or sd-Dereg.
     */
    private fun request(op: String, appID: String, body: String) =
        """[{"header":{"upv":{"major":1,"minor":0},"op":"$op","appID":"$appID","serverData":"sd-$op"},$body}]"""

    /** A FIDO client intent (UAF Application API) carrying the request as its UAFMessage. */
    fun clientIntent(type: String, uafRequest: String?) = Intent("org.fidoalliance.intent.FIDO_OPERATION")
        .setType("application/fido.uaf_client+json")
        .putExtra("UAFIntentType", type)
        .apply { if (uafRequest != null) putExtra("message", Gson().toJson(mapOf("uafProtocolMessage" to uafRequest))) }

    /**
     * The errorCode extra is read as any Number, so a byte, short or int extra all work.
     */
    fun errorCode(result: Intent) = (result.extras!!.get("errorCode") as Number).toInt()

    /** The first response of the result intent's UAF protocol message. */
    fun response(result: Intent) = firstResponse(JsonParser.parseString(result.getStringExtra("message")).asJsonObject["uafProtocolMessage"].asString)

    /**
     * Parses the UAF message array and returns its first element, and throws if the array is
     * empty.
     */
    fun firstResponse(uafProtocolMessage: String): JsonObject = JsonParser.parseString(uafProtocolMessage).asJsonArray[0].asJsonObject

    /** A request of this app to its own FIDO client (the local client the App SDK uses): the result intent. */
    fun askLocalClient(type: String, uafRequest: String, vararg screens: Screen): Intent {
        // A freshly set-up plain Activity is passed as the calling activity.
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The call runs on drive's worker thread, so processIntent can block while the screens are
        // played.
        return drive(*screens) { UafIntentProcessor().processIntent(clientIntent(type, uafRequest), caller, true) }
    }

    /** Registers a key with a new PIN through the App SDK and the local client: gives its key registration data. */
    fun registerPin(pin: String): Map<Int, Tlv> {
        val sdk = AppSDK2(app).addAppSDK(AppSDKFactory.createInstance(ProtocolType.UAF))
        val rpData = AppSDK2.RPData().apply { callerActivity = Robolectric.buildActivity(Activity::class.java).setup().get() }
        // The envelope wraps the PIN-policy registration request under protocolMessage, with fixed
        // version, operation and protocol names.
        val message = Gson().toJson(mapOf("version" to "1.0", "operation" to "INIT_REG", "protocol" to "uaf_1.0", "protocolMessage" to registration(PIN_POLICY)))
        // The PIN is typed twice on one PIN screen, and data is whatever process returns.
        val data = drive(pin(pin, pin)) {
            sdk.initOperation(AppSDK2.Operation.REG, rpData)
            // The envelope is sent as base64url with padding kept, unlike base64Url.
            sdk.process(rpData, Base64.encodeToString(message.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP))
        }
        // The answer's message is base64url, decoded to an envelope whose protocolMessage holds
        // the UAF response array.
        val uafMessage = JsonParser.parseString(String(fromBase64Url(data.message))).asJsonObject["protocolMessage"].asString
        // The key registration data sits in the KRD entry of the REG_ASSERTION inside the first
        // response's first assertion, and its own entries are returned by tag.
        return tlvs(assertion(firstResponse(uafMessage), REG_ASSERTION).getValue(KRD).value)
    }

    /**
     * Runs [call] on a worker thread, as the blocking client calls must, and plays the user on the
     * main thread meanwhile (see [play]).
     */
    fun <T> drive(vararg screens: Screen, call: () -> T): T {
        // FutureTask keeps the call's result or exception, and get rethrows a failure wrapped in
        // ExecutionException.
        val task = FutureTask(call)
        Thread(task).start()
        // play polls isDone, so the main looper keeps running until the worker returns.
        play(*screens) { task.isDone }
        return task.get()
    }

    /**
     * Idles the main looper until [done], and plays the user: each screen the stack starts is
     * created and handed to the next of [screens]. Every screen must be used, and no other started.
     */
    fun play(vararg screens: Screen, done: () -> Boolean) {
        // The limit is one minute in total, so a client that never returns fails the test with
        // "timed out" instead of hanging it.
        val deadline = System.currentTimeMillis() + 60_000
        var shown = 0
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            // Runs all main-looper work that is due before checking for a started screen.
            shadowOf(Looper.getMainLooper()).idle()
            // Each started intent is taken only once. Its component class is built and set up as a
            // real activity with that intent, then handed to the next screen in order.
            shadowOf(app).nextStartedActivity?.let { started ->
                val type = Class.forName(started.component!!.className).asSubclass(Activity::class.java)
                // A screen started after all scripted ones are used fails here with its class
                // name.
                assertTrue("unexpected screen ${type.simpleName}", shown < screens.size)
                screens[shown++](Robolectric.buildActivity(type, started).setup().get())
                shadowOf(Looper.getMainLooper()).idle()
            }
            // The short sleep lets the worker thread make progress between polls.
            Thread.sleep(10)
        }
        // A last idle runs work posted as the call finished. Then every scripted screen must have
        // been shown, so scripting 2 screens and seeing 1 fails.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("screens shown", screens.size, shown)
    }

    /** The PIN screen, where each of [pins] is typed in turn (enrolment asks twice). */
    fun pin(vararg pins: String): Screen = { screen ->
        assertTrue(screen.javaClass.simpleName, screen is PINActivity)
        pins.forEach { typePin(screen, it) }
    }

    fun typePin(screen: Activity, pin: String) {
        // Keypad button ids in digit order, so each index equals its digit.
        val digits = intArrayOf(R.id.numeric_keyboard_button_0, R.id.numeric_keyboard_button_1, R.id.numeric_keyboard_button_2,
            R.id.numeric_keyboard_button_3, R.id.numeric_keyboard_button_4, R.id.numeric_keyboard_button_5, R.id.numeric_keyboard_button_6,
            R.id.numeric_keyboard_button_7, R.id.numeric_keyboard_button_8, R.id.numeric_keyboard_button_9)
        // it - '0' turns each character into an index, so '7' gives 7, and a non-digit falls
        // outside the array and throws.
        pin.forEach { screen.findViewById<View>(digits[it - '0'])!!.performClick() }
        // Idling lets the pad react to the last digit before the confirm check below.
        shadowOf(Looper.getMainLooper()).idle()
        // A pad with a confirm button waits for it; one without takes the PIN at its full length
        if (!screen.isFinishing && screen.findViewById<TextView>(R.id.PinText)!!.text.toString() == pin) {
            screen.findViewById<View>(R.id.numeric_keyboard_button_ok)!!.performClick()
            // Idle again so the confirm takes effect before the next PIN or screen.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The transaction confirmation screen, confirmed. */
    val confirm: Screen = { screen ->
        assertTrue(screen.javaClass.simpleName, screen is TransactionActivity)
        screen.findViewById<View>(com.dorrotro.android.asmsdk.R.id.id_confirm_btn)!!.performClick()
    }

    /**
     * URL-safe, with no line breaks and no padding, so 20 bytes give 27 characters.
     */
    fun base64Url(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    /**
     * Decoding with URL_SAFE accepts text with or without padding.
     */
    fun fromBase64Url(text: String): ByteArray = Base64.decode(text, Base64.URL_SAFE)

    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    /** One TLV entry: its value, and its whole encoding (tag, length, value), which is what gets signed. */
    class Tlv(val value: ByteArray, val encoded: ByteArray)

    /** The entries at one level of a UAF TLV structure (16-bit little-endian tags and lengths), by tag. */
    fun tlvs(bytes: ByteArray): Map<Int, Tlv> {
        // Both shorts are masked with 0xFFFF, so tags like 0x3E01 and lengths above 32767 stay
        // positive.
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val entries = HashMap<Int, Tlv>()
        // A tail shorter than the 4-byte header is ignored, and a length that runs past the end
        // makes buffer.get throw.
        while (buffer.remaining() >= 4) {
            val start = buffer.position()
            val tag = buffer.short.toInt() and 0xFFFF
            val value = ByteArray(buffer.short.toInt() and 0xFFFF).also { buffer.get(it) }
            // encoded covers everything from the tag through the value, so an entry with 32 value
            // bytes has 36 encoded bytes. A repeated tag keeps only its last entry.
            entries[tag] = Tlv(value, bytes.copyOfRange(start, buffer.position()))
        }
        return entries
    }

    /** The entries of the response's (single) assertion of the given kind. */
    fun assertion(response: JsonObject, kind: Int): Map<Int, Tlv> =
        tlvs(tlvs(fromBase64Url(response["assertions"].asJsonArray[0].asJsonObject["assertion"].asString)).getValue(kind).value)
}
