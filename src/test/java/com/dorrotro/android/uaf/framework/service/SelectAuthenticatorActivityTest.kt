/*
 * Checks which authenticators a request is offered. With a fingerprint sensor set up and a policy
 * any authenticator meets, the selection screen lists two choices. Picking the PIN one leads on to
 * the PIN screens. A policy that names no present AAID is refused at once, with an error code and
 * no screens.
 */
package com.dorrotro.android.uaf.framework.service

import android.view.View
import android.widget.ListView
import com.dorrotro.android.Screen
import com.dorrotro.android.Uaf
import com.dorrotro.android.Uaf.pin
import com.dorrotro.android.mfac.uaf.R
import com.mellarel.security.commandcentrecardholderapp.BehindCheckApplication
import com.mellarel.security.commandcentrecardholderapp.PhoneRunner
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Which authenticators serve a request: those the policy accepts, and of these the one the user picks. */
@RunWith(PhoneRunner::class)
@Config(application = BehindCheckApplication::class)
class SelectAuthenticatorActivityTest {
    @Before
    fun setUp() {
        Uaf.signThisApp()
        Uaf.fingerprintSensor(1)
    }

    @Test
    fun theUserPicksOneOfTwoAuthenticators() {
        val pickPin: Screen = { screen ->
            val list = screen.findViewById<ListView>(R.id.auth_list_view)!!
            val titles = (0 until list.adapter.count).map { (list.adapter.getItem(it) as SelectAuthenticatorActivity.Choice).title }
            val row = titles.indexOf(Uaf.app.getString(com.dorrotro.android.client.asm.authui.pin.R.string.nnl_asm_pin_title))
            assertEquals(titles.toString(), 2, titles.size)
            list.performItemClick(list.adapter.getView(row, null, list), row, 0)
            screen.findViewById<View>(R.id.ok_button)!!.performClick()
        }

        val result = Uaf.askLocalClient("UAF_OPERATION", Uaf.registration(Uaf.ANY_POLICY), pickPin, pin("1234", "1234"))

        assertEquals(0, Uaf.errorCode(result))
    }

    @Test
    fun aPolicyNoAuthenticatorMatchesIsRefused() {
        // This AAID matches neither authenticator of the app, so no screen is answered.
        val result = Uaf.askLocalClient("UAF_OPERATION", Uaf.registration("""{"accepted":[[{"aaid":["FFFF#FC01"]}]]}"""))

        assertEquals(5, Uaf.errorCode(result))
    }
}
