/*
 * Runs registration, the credential list and details, sign-in and deletion against the cloud
 * started by CloudFixture. The screens and PIN prompts the app shows are answered through
 * Uaf.play. Each test builds its fixture through fixture(), which records it so tearDown stops the
 * cloud even after a failed assertion. Failure cases build the registration splash straight from
 * an invitation link and read the message of the dialog it ends on.
 */
package com.mellarel.security.mobileaccess

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.dorrotro.android.Uaf
import com.mellarel.security.commandcentrecardholderapp.BehindCheckApplication
import com.mellarel.security.commandcentrecardholderapp.PhoneRunner
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.ui.AccessFragment
import com.mellarel.security.commandcentrecardholderapp.ui.CredentialDetailsActivity
import com.mellarel.security.commandcentrecardholderapp.ui.CredentialsActivity
import com.mellarel.security.commandcentrecardholderapp.ui.ManualRegistrationActivity
import com.mellarel.security.commandcentrecardholderapp.ui.RegistrationSplashActivity
import com.mellarel.security.mobileaccess.CloudFixture.Companion.splash
import com.mellarel.security.mobileaccess.CloudFixture.Companion.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.net.URI
import java.time.Duration
import java.time.Instant
import java.util.Date

/**
 * Registration, the credential screens, sign-in and deletion against the cloud stand-in.
 */
@RunWith(PhoneRunner::class)
@Config(application = BehindCheckApplication::class)
class CloudCredentialTest {
    /**
     * Stays null until a test builds a fixture, so tearDown only stops a cloud that was started.
     */
    private var fixture: CloudFixture? = null
    /**
     * Tests must create their fixture through this, or the after-hook cannot find it to stop it.
     */
    private fun fixture(otherAuthority: Boolean = false) = CloudFixture(otherAuthority).also { fixture = it }

    @After
    fun tearDown() {
        fixture?.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The message of the dialog a screen shows once the registration has failed. */
    private fun registrationFailure(invitation: String): String {
        // The invitation link is set as the intent data, the way a tapped link reaches the splash.
        // The splash registers on its own after setup.
        Robolectric.buildActivity(RegistrationSplashActivity::class.java, Intent(Uaf.app, RegistrationSplashActivity::class.java).setData(Uri.parse(invitation))).setup()
        // until runs the main looper in 50 ms steps for up to 30 seconds of real time. That gives
        // the asynchronous failure time to come back as a dialog.
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
    }

    @Test
    fun registrationFromACustomRegionWithAWrongThenTheRightSmsCodeShowsTheAccessTab() {
        val cloud = fixture().cloud
        // This test passes true where the fixture's own registrations pass false, and only this
        // flow plays an SMS screen. Facility 7 and the name are checked on the stored credential
        // at the end.
        val code = cloud.createInvitation("Head Office", 7, true, Instant.now().plusSeconds(600))
        val manual = Robolectric.buildActivity(ManualRegistrationActivity::class.java).setup().get()
        // Index 2 is the region that shows the custom address field, filled below with the cloud's
        // base URL.
        manual.findViewById<Spinner>(R.id.manual_registration_server_spinner).setSelection(2)
        idle()
        manual.findViewById<EditText>(R.id.manual_registration_custom_url).setText(cloud.baseUrl())
        manual.findViewById<EditText>(R.id.manual_registration_code).setText(code)
        manual.findViewById<Button>(R.id.manual_registration_register_button).performClick()

        var main: Activity? = null
        Uaf.play(splash, { sms ->
            val field = sms.findViewById<EditText>(R.id.confirmationCodeTextField)
            // The six-digit code is read from the last SMS text the cloud recorded, so no fixed
            // code is needed.
            val right = Regex("\\d{6}").find(cloud.lastSmsText())!!.value
            // Adding one modulo a million always gives a different six-digit code: 123456 becomes
            // 123457, and 999999 becomes 000000.
            field.setText("%06d".format((right.toInt() + 1) % 1_000_000))
            // The field shakes and empties for another try
            until { field.text.isEmpty() }
            assertFalse(sms.isFinishing)
            field.setText(right)
        }, Uaf.pin("1234", "1234"), { main = it }) { main != null }

        // single() also asserts that exactly one credential is stored after the registration.
        val credential = fixture!!.mobileAccess.mobileCredentials.single()
        assertEquals("Head Office" to 7, credential.facilityName to credential.facilityId)
        assertTrue(cloud.hasCredential(credential.id))
        // Exactly one fragment may be visible, and it must be the access tab rather than the
        // no-credential offer.
        assertTrue((main as AppCompatActivity).supportFragmentManager.fragments.single { it.isVisible } is AccessFragment)
    }

    @Test
    fun credentialsAreListedAndShownInDetail() {
        val credential = fixture().registerCredential("Head Office")
        val list = Robolectric.buildActivity(CredentialsActivity::class.java).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.credentialsRecyclerView)
        // The list holds only the credential registered above, so it sits at position 0. The !!
        // fails if its row has not been laid out.
        val row = rows.findViewHolderForAdapterPosition(0)!!.itemView
        row.performClick()

        // The row click records an intent for the details screen, which is then built from that
        // intent.
        val details = Robolectric.buildActivity(CredentialDetailsActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        assertEquals("Head Office", details.findViewById<TextView>(R.id.facility_name_text).text.toString())
        // The credential was registered during this test, so the expected date is today in the
        // device's short date format.
        assertEquals(android.text.format.DateFormat.getDateFormat(details).format(Date()), details.findViewById<TextView>(R.id.registration_date_value).text.toString())
        assertEquals(View.GONE, details.findViewById<View>(R.id.credential_revoked_label).visibility)
        // The registered credential carries one shared credential named after its facility, which
        // is why the shared card is visible.
        assertEquals(listOf("Head Office (shared)"), credential.sharedCredentials.map { it.facilityName })
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.shared_credential_card_view).visibility)
    }

    @Test
    fun signInGivesATokenTheCloudAccepts() {
        val fixture = fixture()
        val credential = fixture.registerCredential()
        Robolectric.buildActivity(Activity::class.java).setup()

        var result: Pair<Jwt?, AuthenticationTokenError?>? = null
        // The callback receives either a token or an error. Play answers the PIN prompt until one
        // of them has arrived.
        fixture.mobileAccess.authenticateCredential(credential, 10) { jwt, error -> result = jwt to error }
        Uaf.play(Uaf.pin("1234")) { result != null }
        // A missing token fails the test, with the error as the message.
        val token = result!!.first ?: throw AssertionError(result!!.second)

        // The token builds a network service that fetches the credential's session address
        // synchronously. A 200 status shows the cloud accepted the token.
        val session = fixture.mobileAccess.networkServiceFactory.create(token, 10).get(credential.sessionUri).toBlocking().single()
        assertEquals(200, session.statusCode)
    }

    /** Remove credential → Delete on the credential's details screen: the screen and the confirmation. */
    private fun deleteFromDetails(credential: MobileCredential): Pair<Activity, android.app.Dialog> {
        val details = Robolectric.buildActivity(CredentialDetailsActivity::class.java,
            Intent(Uaf.app, CredentialDetailsActivity::class.java).putExtra(CredentialDetailsActivity.EXTRA_MOBILE_CREDENTIAL_ID, credential.id)).setup().get()
        details.findViewById<View>(R.id.remove_credential_button).performClick()
        // The remove button opens an AlertDialog, and its positive button confirms. The dialog is
        // returned so callers can tell it apart from any later dialog.
        val confirmation = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        confirmation.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        return details to confirmation
    }

    @Test
    fun deletionFromTheDetailsTellsTheCloudAndEmptiesTheList() {
        val fixture = fixture()
        val credential = fixture.registerCredential()
        val (details, confirmation) = deleteFromDetails(credential)

        // The deletion asks for the PIN. Play then runs until the SDK's credential list is empty.
        Uaf.play(Uaf.pin("1234")) { fixture.mobileAccess.mobileCredentials.isEmpty() }
        until { details.isFinishing }
        // Any dialog still showing other than the confirmation would be a message, so none may
        // remain.
        assertNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it != confirmation })

        assertFalse(fixture.cloud.hasCredential(credential.id))
        assertTrue(fixture.mobileAccess.mobileCredentials.isEmpty())
    }

    @Test
    fun deletionWithTheCloudUnreachableShowsTheConnectionMessageAndKeepsTheCredential() {
        val fixture = fixture()
        val credential = fixture.registerCredential()
        // Stopping the cloud before the deletion makes the request fail to connect. tearDown calls
        // stop again through the stored fixture.
        fixture.stop()
        val (details, confirmation) = deleteFromDetails(credential)

        // Waits until a dialog other than the confirmation is showing, which is the error message.
        until { ShadowDialog.getLatestDialog().let { it != confirmation && it.isShowing } }
        assertEquals(details.getString(R.string.error_cloud_connection_error),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertEquals(listOf(credential.id), fixture.mobileAccess.mobileCredentials.map { it.id })
        // the screen stays, with the message, and offers the deletion again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(details.isFinishing)
        // isShown requires the button and all its parents to be visible.
        assertTrue(details.findViewById<View>(R.id.remove_credential_button).let { it.isShown && it.isEnabled })
    }

    @Test
    fun anExpiredInvitationIsReported() {
        val cloud = fixture().cloud
        // The expiry is one second in the past, so the invitation has already expired when the
        // splash redeems it.
        val code = cloud.createInvitation("Head Office", 1, false, Instant.now().minusSeconds(1))

        assertEquals("The invitation has expired", registrationFailure(cloud.invitationUrl(code)))
    }

    @Test
    fun aServerCertificateFromAnotherAuthorityIsRefused() {
        // With otherAuthority the cloud presents a certificate from another authority. The app
        // reports this with the same message as an unreachable server.
        val cloud = fixture(otherAuthority = true).cloud
        val code = cloud.createInvitation("Head Office", 1, false, Instant.now().plusSeconds(600))

        assertEquals("The server could not be reached", registrationFailure(cloud.invitationUrl(code)))
    }

    @Test
    fun aSessionTheCloudNoLongerKnowsIsReportedAsCredentialNotFound() {
        val fixture = fixture()
        // A credential with a 16-byte id the cloud has no record of. Its session URI is built from
        // the cloud's base URL and the id in base64url form.
        val gone = DefaultMobileCredential(ByteArray(16), 1, "Head Office", Date(), false, false,
            URI.create(fixture.cloud.baseUrl() + "/api/credentials/" + Uaf.base64Url(ByteArray(16)) + "/session"), emptyList())

        var error: AuthenticationTokenError? = null
        fixture.mobileAccess.authenticateCredential(gone, 10) { _, e -> error = e }
        until { error != null }

        // The cloud's refusal of the session comes back as the error's CREDENTIAL_NOT_FOUND code,
        // not as a connection error.
        assertEquals(AuthenticationTokenError.Code.CREDENTIAL_NOT_FOUND, error!!.code)
    }
}
