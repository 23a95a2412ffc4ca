/*
 * Calls this app's FIDO UAF client from another installed app in two ways. One starts
 * MfacIntentActivity for a result; the other goes through UafService's AIDL binder with a response
 * listener. Each path reads the UAF error code. Registrations also decode fcParams to see which
 * facetID the client put into the final challenge. setUp signs this app and installs the other app
 * before each test.
 */
package com.dorrotro.android.uaf.framework.service

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Process
import com.dorrotro.android.Uaf
import com.dorrotro.android.Uaf.pin
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mellarel.security.commandcentrecardholderapp.BehindCheckApplication
import com.mellarel.security.commandcentrecardholderapp.PhoneRunner
import org.fidoalliance.aidl.IUAFOperation
import org.fidoalliance.aidl.IUAFResponseListener
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBinder

/** Requests of other apps to this app's FIDO UAF client, and the check of the caller's facet. */
@RunWith(PhoneRunner::class)
@Config(application = BehindCheckApplication::class)
class MfacIntentActivityTest {
    @Before
    fun setUp() {
        Uaf.signThisApp()
        Uaf.installOtherApp()
    }

    /** The other app's registration with a new PIN through the client screen, [saved] its restored state: the final challenge. */
    private fun registerFromOtherApp(request: Intent, saved: Bundle? = null): JsonObject {
        val client = Robolectric.buildActivity(MfacIntentActivity::class.java, request)
        // Set on the shadow before setup, so the activity sees the other app as its caller.
        shadowOf(client.get()).setCallingPackage(Uaf.OTHER_APP)
        // With a saved Bundle the activity is created as though restored from that state.
        if (saved == null) client.setup() else client.setup(saved)
        // Answers the new-PIN screen with 1234 twice, playing until the client screen finishes.
        Uaf.play(pin("1234", "1234")) { client.get().isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(client.get()).resultCode)
        val result = shadowOf(client.get()).resultIntent
        assertEquals(0, Uaf.errorCode(result))
        // fcParams is base64url-encoded JSON; the tests read its facetID.
        return JsonParser.parseString(String(Uaf.fromBase64Url(Uaf.response(result)["fcParams"].asString))).asJsonObject
    }

    @Test
    fun anotherAppRegistersUnderItsOwnFacet() {
        // The registration request is built with the other app's facet id.
        val finalChallenge = registerFromOtherApp(Uaf.clientIntent("UAF_OPERATION", Uaf.registration(Uaf.PIN_POLICY, Uaf.facetIdOf(Uaf.OTHER_APP))))

        assertEquals(Uaf.facetIdOf(Uaf.OTHER_APP), finalChallenge["facetID"].asString)
    }

    @Test
    fun aBrowserRegistersForAPageAtTheRootOfTheAppIDsHost() {
        // With the browser permission, the other app may pass a web origin instead of its own
        // facet.
        Uaf.installOtherApp("org.fidoalliance.uaf.permissions.ACT_AS_WEB_BROWSER")
        // The request carries no facet id of its own; the origin extra is what facetID must come
        // out as.
        val request = Uaf.clientIntent("UAF_OPERATION", Uaf.registration(Uaf.PIN_POLICY)).putExtra("origin", "https://rp.example.com/")

        // The origin comes back unchanged, trailing slash included.
        assertEquals("https://rp.example.com/", registerFromOtherApp(request)["facetID"].asString)
    }

    @Test
    fun aClientScreenRestoredInANewProcessStillAnswers() {
        // The state the screen saved before its process died: its id, in that process
        val saved = Bundle().apply { putInt("activityId", 1); putInt("processId", Process.myPid() + 1) }

        // Passes only if the restored screen still finishes with RESULT_OK and error code 0.
        registerFromOtherApp(Uaf.clientIntent("UAF_OPERATION", Uaf.registration(Uaf.PIN_POLICY, Uaf.facetIdOf(Uaf.OTHER_APP))), saved)
    }

    /** A request through UafService's binder, from the other app's uid, on a binder thread. */
    private fun askService(type: String, uafRequest: String): Intent {
        // Binder calls made after this appear to come from the other app's uid.
        ShadowBinder.setCallingUid(Uaf.OTHER_UID)
        // The IUAFOperation proxy over the binder that onBind returns, as a client in another app
        // would get it.
        val service = IUAFOperation.Stub.asInterface(Robolectric.buildService(UafService::class.java).create().get().onBind(Intent()))
        var answer: Intent? = null
        Uaf.drive {
            // answer is set only here, in onResult.
            service.process(Uaf.clientIntent(type, uafRequest), object : IUAFResponseListener.Stub() {
                override fun onResult(uafResponse: Intent) {
                    answer = uafResponse
                }
            })
        }
        // Throws if drive returned before onResult was called.
        return answer!!
    }

    @Test
    fun uafServiceChecksThePolicyForAnotherApp() {
        // CHECK_POLICY opens no screens; 0 means no error for the other app's own facet.
        assertEquals(0, Uaf.errorCode(askService("CHECK_POLICY", Uaf.registration(Uaf.PIN_POLICY, Uaf.facetIdOf(Uaf.OTHER_APP)))))
    }

    @Test
    fun anUnknownFacetIsUntrusted() {
        // The trusted facet list of an App ID on a host that does not resolve cannot be had
        assertEquals(7, Uaf.errorCode(askService("UAF_OPERATION", Uaf.registration(Uaf.PIN_POLICY, "https://unknown.invalid/facets"))))
    }
}
