/*
 * Registers a PIN, then answers an authentication with the wrong PIN ten times. The first nine
 * leave the PIN screen open, the tenth closes it, and the client reports USER_LOCKOUT.
 */
package com.dorrotro.android.client.asm.authui.pin

import com.dorrotro.android.Screen
import com.dorrotro.android.Uaf
import com.dorrotro.android.Uaf.pin
import com.mellarel.security.commandcentrecardholderapp.BehindCheckApplication
import com.mellarel.security.commandcentrecardholderapp.PhoneRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The PIN authenticator's verification. */
@RunWith(PhoneRunner::class)
@Config(application = BehindCheckApplication::class)
class PINActivityTest {
    @Test
    fun aWrongPinIsAskedAgainUntilTheLimitLocksTheUserOut() {
        Uaf.signThisApp()
        // Authentication needs a registered PIN, so registration must succeed first.
        assertEquals(0, Uaf.errorCode(Uaf.askLocalClient("UAF_OPERATION", Uaf.registration(Uaf.PIN_POLICY), pin("1234", "1234"))))
        val wrongPins: Screen = { screen ->
            repeat(9) {
                Uaf.typePin(screen, "4321")
                // it counts from 0, so the message reads 1 through 9.
                assertFalse("asked again after ${it + 1} wrong PINs", screen.isFinishing)
            }
            Uaf.typePin(screen, "4321")
            assertTrue(screen.isFinishing)
        }

        val result = Uaf.askLocalClient("UAF_OPERATION", Uaf.authentication(Uaf.PIN_POLICY), wrongPins)

        assertEquals(16, Uaf.errorCode(result)) // USER_LOCKOUT
    }
}
