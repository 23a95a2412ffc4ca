/*
 * Checks the manual registration form. The invitation code field turns typed characters into
 * upper-case groups joined by dashes. The region spinner switches between the code field and the
 * custom address field. A bad custom address is reported in a toast and no registration starts.
 * Characters are appended one at a time, so the field's change handling runs once per keystroke.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import com.mellarel.security.commandcentrecardholderapp.BehindCheckApplication
import com.mellarel.security.commandcentrecardholderapp.PhoneRunner
import com.mellarel.security.commandcentrecardholderapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(PhoneRunner::class)
@Config(application = BehindCheckApplication::class)
class ManualRegistrationActivityTest {
    private val activity = Robolectric.buildActivity(ManualRegistrationActivity::class.java).setup().get()
    private val code = activity.findViewById<EditText>(R.id.manual_registration_code)

    /**
     * Idling the main looper lets the selection callback, and the field changes it causes, run
     * before the test reads the views.
     */
    private fun selectRegion(position: Int) {
        activity.findViewById<Spinner>(R.id.manual_registration_server_spinner).setSelection(position)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun invitationCodeIsFormattedAndResolvedAgainstTheRegion() {
        // a code up to its first dash, selected and deleted at once
        for (c in "abcd") code.text.append(c.toString())
        code.text.delete(0, code.text.length)
        for (c in "abcd1efgh2345678") code.text.append(c.toString())
        // Sixteen characters typed, fifteen kept: the letters are upper-cased, the '1' after the
        // first group does not appear, and a dash follows every four kept characters.
        assertEquals("ABCD-EFGH-2345-678", code.text.toString())
        // The final '9' completes the fourth group, so the click below submits
        // ABCD-EFGH-2345-6789.
        code.text.append("9")

        activity.findViewById<Button>(R.id.manual_registration_register_button).performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(RegistrationSplashActivity::class.java.name, started.component!!.className)
        // The region's base address gains an explicit port 443, and the code is appended under
        // /api/invitations/. The result is the data of the started intent.
        assertEquals("https://region-one.service.example:443/api/invitations/ABCD-EFGH-2345-6789", started.data.toString())
    }

    @Test
    fun regionsShowTheirFieldsAndAnInvalidCustomAddressIsRefused() {
        selectRegion(1)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.manual_registration_code_layout).visibility)
        selectRegion(0)
        // Region 1 hides the code field. Going back through 0 before 2 checks that the custom
        // region still shows the address field.
        selectRegion(2)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.manual_registration_url_layout).visibility)
        // custom codes are free-form, however often the coded region was chosen before
        for (c in "8uNCMaq9s0k_YMis") code.text.append(c.toString())
        assertEquals("8uNCMaq9s0k_YMis", code.text.toString())

        activity.findViewById<EditText>(R.id.manual_registration_custom_url).setText("exa mple.com")
        code.setText("abc")
        activity.findViewById<Button>(R.id.manual_registration_register_button).performClick()

        // The toast text is passed as the failure message, so a mismatch shows what was toasted.
        // Only its start is compared.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Invalid URI exa mple.com"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // The button stays enabled after the refusal, so the user can correct the address and
        // submit again.
        assertTrue(activity.findViewById<Button>(R.id.manual_registration_register_button).isEnabled)
    }
}
