/*
 * Registers the fingerprint authenticator through the local client with a fingerprint sensor set
 * up. It answers the single screen with a successful touch, then checks the error code and the
 * AAID inside the registration's KRD.
 */
package com.dorrotro.android.client.asm.authui.fps

import com.dorrotro.android.Screen
import com.dorrotro.android.Uaf
import com.mellarel.security.commandcentrecardholderapp.BehindCheckApplication
import com.mellarel.security.commandcentrecardholderapp.PhoneRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The fingerprint authenticator, with the phone's sensor. */
@RunWith(PhoneRunner::class)
@Config(application = BehindCheckApplication::class)
class FpActivityTest {
    @Test
    fun registrationWithAFinger() {
        Uaf.signThisApp()
        val sensor = Uaf.fingerprintSensor(1)
        // Fails with the screen's class name unless FpActivity is shown; otherwise the sensor
        // reports a match.
        val touch: Screen = { screen ->
            assertTrue(screen.javaClass.simpleName, screen is FpActivity)
            sensor.authenticationSucceeds()
        }

        val result = Uaf.askLocalClient("UAF_OPERATION", Uaf.registration(Uaf.FINGERPRINT_POLICY), touch)

        // 0 means the client reported no error.
        assertEquals(0, Uaf.errorCode(result))
        val registration = Uaf.assertion(Uaf.response(result), Uaf.REG_ASSERTION)
        // The same AAID that AsmActivityTest expects for the fingerprint authenticator.
        assertEquals("4e4e#4013", String(Uaf.tlvs(registration.getValue(Uaf.KRD).value).getValue(Uaf.AAID).value))
    }
}
