/*
 * Drives the main screen in two cases. With no stored credential, the access tab offers
 * registration, and an empty manual registration is stopped before the splash screen. With an
 * invitation deep link, recreating the screen follows the link only once and drops a bottom sheet
 * opened before.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import com.mellarel.security.commandcentrecardholderapp.BehindCheckApplication
import com.mellarel.security.commandcentrecardholderapp.PhoneRunner
import com.mellarel.security.commandcentrecardholderapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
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
        // Only fragments whose isVisible is true are compared, so a fragment that is added but
        // hidden does not count.
        assertEquals(listOf(NoCredentialsFragment::class.java), shown.map { it.javaClass })

        shown[0].requireView().findViewById<Button>(R.id.button_no_credentials_register).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(ManualRegistrationActivity::class.java.name, started.component!!.className)

        val registration = Robolectric.buildActivity(ManualRegistrationActivity::class.java, started).setup().get()
        registration.findViewById<Button>(R.id.manual_registration_register_button).performClick()
        assertEquals(registration.getString(R.string.manual_registration_error_invitation_code_required), ShadowToast.getTextOfLatestToast())
        // generateSequence stops at the first null. This drains every activity the registration
        // screen started, not only the latest one.
        val startedByRegistration = generateSequence { shadowOf(registration).nextStartedActivity }.toList()
        assertFalse(startedByRegistration.any { it.component?.className == RegistrationSplashActivity::class.java.name })
    }

    @Test
    fun aRecreatedScreenFollowsItsLinkOnceAndClosesItsSheets() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://region-one.service.example/api/invitations/ABCD-EFGH-2345-6789"))
        val main = Robolectric.buildActivity(MainActivity::class.java, link).setup()
        // The sheet is shown under the tag that is looked up after recreation. Idling lets its
        // transaction commit before recreate.
        ChangeSaltoKeyFragment(emptyList()).show(main.get().supportFragmentManager, "showSaltoView")
        shadowOf(Looper.getMainLooper()).idle()

        main.recreate()

        // Starts are read from the application's shadow, which collects them from both activity
        // instances. If recreate followed the link a second time, the count would be two.
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()
        assertEquals(1, started.count { it.component?.className == RegistrationSplashActivity::class.java.name })
        // A null result means the sheet was not restored with the recreated screen.
        assertNull(main.get().supportFragmentManager.findFragmentByTag("showSaltoView"))
    }
}
