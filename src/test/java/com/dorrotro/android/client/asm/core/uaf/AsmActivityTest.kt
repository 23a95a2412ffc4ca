/*
 * Sends GetInfo to AsmActivity the way another app's FIDO client would: an intent with the ASM
 * action and MIME type, and the request JSON in the message extra. The other app is set as the
 * calling activity before setup, and the test plays on until the activity finishes. It then reads
 * the JSON from the result intent and checks the status and the two listed authenticators.
 */
package com.dorrotro.android.client.asm.core.uaf

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import com.dorrotro.android.Uaf
import com.google.gson.JsonParser
import com.mellarel.security.commandcentrecardholderapp.BehindCheckApplication
import com.mellarel.security.commandcentrecardholderapp.PhoneRunner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The ASM of this app, asked by a FIDO client through its activity. */
@RunWith(PhoneRunner::class)
@Config(application = BehindCheckApplication::class)
class AsmActivityTest {
    @Test
    fun getInfoIsAnsweredForTheDescriptorsAuthenticators() {
        Uaf.installOtherApp()
        Uaf.fingerprintSensor(1)
        // The message extra carries the ASM request JSON: a GetInfo request at ASM version 1.0.
        val request = Intent("org.fidoalliance.intent.FIDO_OPERATION").setType("application/fido.uaf_asm+json")
            .putExtra("message", """{"requestType":"GetInfo","asmVersion":{"major":1,"minor":0}}""")
        val asm = Robolectric.buildActivity(AsmActivity::class.java, request)
        // Set on the shadow before setup starts the activity, so the caller is known from its
        // first lifecycle step.
        shadowOf(asm.get()).setCallingActivity(ComponentName(Uaf.OTHER_APP, "${Uaf.OTHER_APP}.Client"))
        asm.setup()
        // Plays until the activity is finishing, after which its result code and intent are read.
        Uaf.play { asm.get().isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(asm.get()).resultCode)
        val info = JsonParser.parseString(shadowOf(asm.get()).resultIntent.getStringExtra("message")).asJsonObject
        assertEquals(0, info["statusCode"].asInt)
        val authenticators = info["responseData"].asJsonObject["Authenticators"].asJsonArray.map { it.asJsonObject }
        // The PIN and the fingerprint authenticator, with AAIDs for a software key store
        assertEquals(setOf("4e4e#4015", "4e4e#4013"), authenticators.map { it["aaid"].asString }.toSet())
        // Indices follow list order, 0 then 1, while the AAIDs are compared as a set.
        assertEquals(listOf(0, 1), authenticators.map { it["authenticatorIndex"].asInt })
    }
}
