/*
 * Drives the App SDK end to end against the local FIDO UAF client. Each test wraps a UAF request
 * in the server's JSON envelope and passes it, base64url-encoded, to process after initOperation.
 * It answers the client's screens and then decodes the SDK's answer and checks it as the server
 * would. setUp must run before any operation: it gives rpData a started caller activity and builds
 * the SDK with its UAF protocol. The KRD from registration feeds authentication and
 * deregistration, so every test registers first.
 */
package com.dorrotro.android.client.appsdk

import android.app.Activity
import android.util.Base64
import cloud.UafServer
import com.dorrotro.android.Screen
import com.dorrotro.android.Uaf
import com.dorrotro.android.Uaf.confirm
import com.dorrotro.android.Uaf.pin
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mellarel.security.commandcentrecardholderapp.BehindCheckApplication
import com.mellarel.security.commandcentrecardholderapp.PhoneRunner
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

/**
 * The App SDK with the FIDO UAF client of this app (the local client): the server's messages in,
 * the PIN authenticator's assertions out, checked as the server checks them.
 */
@RunWith(PhoneRunner::class)
@Config(application = BehindCheckApplication::class)
class AppSDK2Test {
    /**
     * Shared by every operation of one test; setUp sets its callerActivity before any run.
     */
    private val rpData = AppSDK2.RPData()
    private lateinit var sdk: AppSDK2

    @Before
    fun setUp() {
        Uaf.signThisApp()
        // A started Robolectric activity, handed to the SDK as the caller of each operation.
        rpData.callerActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The SDK gets one UAF protocol instance; every server message below names uaf_1.0 as its
        // protocol.
        sdk = AppSDK2(Uaf.app).addAppSDK(AppSDKFactory.createInstance(ProtocolType.UAF))
    }

    /** One operation as the app runs it: the init message for the server, then the server's message. */
    private fun run(operation: AppSDK2.Operation, serverMessage: JsonObject, vararg screens: Screen) = Uaf.drive(*screens) {
        // initOperation must report SUCCESS before process is called. run returns what this block
        // returns through Uaf.drive, and send relies on that being process's ResponseData.
        assertEquals(ResultType.SUCCESS, sdk.initOperation(operation, rpData).status)
        // The envelope is serialized with Gson and encoded URL-safe on one line, with no wrapping.
        sdk.process(rpData, Base64.encodeToString(Gson().toJson(serverMessage).toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP))
    }

    private fun send(operationID: String, uafRequest: String, vararg screens: Screen): AppSDK2.ResponseData {
        // The server envelope: operation holds the init id, such as INIT_REG, and protocolMessage
        // holds the UAF request as a string.
        val message = JsonObject().apply {
            addProperty("version", "1.0"); addProperty("operation", operationID)
            addProperty("protocol", "uaf_1.0"); addProperty("protocolMessage", uafRequest)
        }
        // The prefix is stripped to find the enum constant: INIT_REG becomes REG and INIT_AUTH
        // becomes AUTH. valueOf throws for a name that Operation lacks.
        return run(AppSDK2.Operation.valueOf(operationID.removePrefix("INIT_")), message, *screens)
    }

    /** The first UAF response in the SDK's base64url message for the server. */
    private fun uafResponse(data: AppSDK2.ResponseData): JsonObject {
        // A failed status has no message worth decoding, so the status is checked first.
        assertEquals(ResultType.SUCCESS, data.status)
        // message is base64url of the SDK's JSON for the server; only the first UAF response in
        // its protocolMessage is read.
        val message = JsonParser.parseString(String(Uaf.fromBase64Url(data.message))).asJsonObject
        return Uaf.firstResponse(message["protocolMessage"].asString)
    }

    /** Registers with a new PIN; the server keeps the key registration data. */
    private fun register(): Map<Int, Uaf.Tlv> {
        // The PIN screen is answered with 1234 twice.
        val registration = Uaf.assertion(uafResponse(send("INIT_REG", Uaf.registration(Uaf.PIN_POLICY), pin("1234", "1234"))), Uaf.REG_ASSERTION)
        val krd = Uaf.tlvs(registration.getValue(Uaf.KRD).value)
        val attestation = Uaf.tlvs(registration.getValue(Uaf.ATTESTATION_BASIC_SURROGATE).value)
        // The attestation signature is checked over the encoded KRD TLV, using the public key the
        // KRD itself carries, before the KRD is handed on.
        assertTrue("surrogate attestation", UafServer.verifies(krd.getValue(Uaf.PUB_KEY).value, registration.getValue(Uaf.KRD).encoded, attestation.getValue(Uaf.SIGNATURE).value))
        return krd
    }

    /** Authenticates with the PIN; the assertion must verify against the registered key. Gives its signed data. */
    private fun authenticate(krd: Map<Int, Uaf.Tlv>, transactionText: String?, vararg screens: Screen): Map<Int, Uaf.Tlv> {
        // screens are passed through in order; the transaction test passes confirm before pin.
        val response = uafResponse(send("INIT_AUTH", Uaf.authentication(Uaf.PIN_POLICY, transactionText), *screens))
        val assertion = Uaf.assertion(response, Uaf.AUTH_ASSERTION)
        val signedData = assertion.getValue(Uaf.SIGNED_DATA)
        // The signature covers the whole encoded SIGNED_DATA TLV and must verify with the public
        // key from registration.
        assertTrue("signature", UafServer.verifies(krd.getValue(Uaf.PUB_KEY).value, signedData.encoded, assertion.getValue(Uaf.SIGNATURE).value))
        val signed = Uaf.tlvs(signedData.value)
        // Equal KEYIDs tie this assertion to the key that was registered.
        assertArrayEquals(krd.getValue(Uaf.KEYID).value, signed.getValue(Uaf.KEYID).value)
        // The hash is SHA-256 of the fcParams string as sent, not of its decoded JSON.
        assertArrayEquals(Uaf.sha256(response["fcParams"].asString.toByteArray()), signed.getValue(Uaf.FINAL_CHALLENGE_HASH).value)
        // Decoded, fcParams must contain the challenge the server request carried.
        assertTrue(String(Uaf.fromBase64Url(response["fcParams"].asString)).contains(Uaf.CHALLENGE))
        return signed
    }

    @Test
    fun registrationThenAuthenticationVerifiesAgainstTheRegisteredKey() {
        // With a null transaction only the PIN screen opens.
        authenticate(register(), null, pin("1234"))
    }

    @Test
    fun authenticationWithATransactionToConfirm() {
        val signed = authenticate(register(), "Pay 10 EUR to Site Access", confirm, pin("1234"))

        // The signed data binds the transaction text by its SHA-256 hash.
        assertArrayEquals(Uaf.sha256("Pay 10 EUR to Site Access".toByteArray()), signed.getValue(Uaf.TRANSACTION_CONTENT_HASH).value)
    }

    /** The server's DELETE_REG message with these UAF deregistration requests: the SDK's status. */
    private fun delete(vararg deregistrations: String): ResultType {
        // DELETE_REG carries a list of protocolMessages, one entry per deregistration, in the
        // order given.
        val deletion = JsonObject().apply {
            addProperty("version", "1.0"); addProperty("operation", "DELETE_REG")
            add("protocolMessages", Gson().toJsonTree(deregistrations.map { mapOf("protocol" to "uaf_1.0", "protocolMessage" to it) }))
        }
        // No screens are answered; only the SDK's status is returned.
        return run(AppSDK2.Operation.DELETE_REG, deletion).status
    }

    /**
     * Built from the registered KRD's AAID and its KEYID in base64url.
     */
    private fun deregistration(krd: Map<Int, Uaf.Tlv>) =
        Uaf.deregistration(String(krd.getValue(Uaf.AAID).value), Uaf.base64Url(krd.getValue(Uaf.KEYID).value))

    @Test
    fun deregistrationRemovesTheKey() {
        // The deregistration names the key that was just registered.
        assertEquals(ResultType.SUCCESS, delete(deregistration(register())))

        // The PIN authenticator is enrolled only while it holds keys: the local client answers
        // USER_NOT_ENROLLED (17), and no PIN screen opens
        assertEquals(17, Uaf.errorCode(Uaf.askLocalClient("UAF_OPERATION", Uaf.authentication(Uaf.PIN_POLICY))))
    }

    @Test
    fun aFailedDeregistrationIsReportedWhenALaterOneSucceeds() {
        val krd = register()

        // The first entry is not UAF and the second is a valid deregistration, yet the overall
        // status is PROTOCOL_ERROR, not SUCCESS.
        assertEquals(ResultType.PROTOCOL_ERROR, delete("not a UAF message", deregistration(krd)))
    }
}
