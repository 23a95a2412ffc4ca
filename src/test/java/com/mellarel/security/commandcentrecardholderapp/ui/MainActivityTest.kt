package com.mellarel.security.commandcentrecardholderapp.ui

import android.widget.Button
import com.mellarel.security.commandcentrecardholderapp.BehindCheckApplication
import com.mellarel.security.commandcentrecardholderapp.PhoneRunner
import com.mellarel.security.commandcentrecardholderapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(PhoneRunner::class)
@Config(application = BehindCheckApplication::class)
class MainActivityTest {
    @Test
    fun withNoCredentialTheAccessTabOffersRegistration() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shown = main.supportFragmentManager.fragments.filter { it.isVisible }
        assertEquals(listOf(NoCredentialsFragment::class.java), shown.map { it.javaClass })

        shown[0].requireView().findViewById<Button>(R.id.button_no_credentials_register).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(ManualRegistrationActivity::class.java.name, started.component!!.className)

        val registration = Robolectric.buildActivity(ManualRegistrationActivity::class.java, started).setup().get()
        registration.findViewById<Button>(R.id.manual_registration_register_button).performClick()
        assertEquals(registration.getString(R.string.manual_registration_error_invitation_code_required), ShadowToast.getTextOfLatestToast())
        val startedByRegistration = generateSequence { shadowOf(registration).nextStartedActivity }.toList()
        assertFalse(startedByRegistration.any { it.component?.className == RegistrationSplashActivity::class.java.name })
    }
}
