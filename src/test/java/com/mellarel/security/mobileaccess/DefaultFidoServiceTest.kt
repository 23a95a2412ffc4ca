/*
 * Registers a PIN authenticator for this app, has the SDK's FIDO service answer a UAF
 * authentication request while an activity is in the foreground, and checks that the returned
 * assertion's signature verifies under the public key from that registration.
 */
package com.mellarel.security.mobileaccess

import android.app.Activity
import cloud.UafServer
import com.dorrotro.android.Uaf
import com.google.gson.JsonParser
import com.mellarel.security.commandcentrecardholderapp.BehindCheckApplication
import com.mellarel.security.commandcentrecardholderapp.PhoneRunner
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator
import org.json.JSONArray
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

/**
 * The SDK's FIDO service of the configured app ("useDorroTroSdk"): the server's UAF authentication
 * request answered by the FIDO UAF client of this app, on the foreground activity.
 */
@RunWith(PhoneRunner::class)
@Config(application = BehindCheckApplication::class)
class DefaultFidoServiceTest {
    @Test
    fun authenticationResponseVerifiesAgainstTheRegisteredKey() {
        Uaf.signThisApp()
        val krd = Uaf.registerPin("1234")
        // The service is reached through the shared locator's MobileAccessImpl, so the cast fails
        // if the locator holds another implementation.
        val fidoService = (ServiceLocator.sharedLocator.mobileAccess as MobileAccessImpl).fidoService
        // Set up before authenticate so that an activity is already in the foreground when the
        // client is asked for the PIN.
        Robolectric.buildActivity(Activity::class.java).setup()

        // drive runs the block while Uaf.pin answers the prompt with the registered PIN, and
        // single() blocks until the observable emits exactly one response.
        val response = Uaf.drive(Uaf.pin("1234")) {
            fidoService.authenticate(JSONArray(Uaf.authentication(Uaf.PIN_POLICY)), 1, "Site").toBlocking().single()
        }

        val assertion = Uaf.assertion(JsonParser.parseString(response).asJsonObject, Uaf.AUTH_ASSERTION)
        // The assertion counts only if the signature over its signed data verifies with the public
        // key taken from the registration data krd.
        assertTrue(UafServer.verifies(krd.getValue(Uaf.PUB_KEY).value, assertion.getValue(Uaf.SIGNED_DATA).encoded, assertion.getValue(Uaf.SIGNATURE).value))
    }
}
