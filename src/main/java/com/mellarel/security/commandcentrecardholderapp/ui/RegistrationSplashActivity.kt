/*
 * Drives one credential registration. onCreate hands the invitation URI to the shared mobile
 * access object, with this activity as the listener. The SDK then calls back for an SMS step, for
 * success or for failure. The SMS step runs in RegistrationSmsActivity, and its result comes back
 * through onActivityResult, which either lets the registration go on or ends it with an error
 * dialog. Every outcome finishes this activity: after starting MainActivity on success, or after a
 * dialog on errors.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog

import com.mellarel.security.commandcentrecardholderapp.FatalError
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator
import com.mellarel.security.mobileaccess.MobileCredential
import com.mellarel.security.mobileaccess.RegistrationError
import com.mellarel.security.mobileaccess.RegistrationListener
import com.mellarel.security.mobileaccess.SmsCodeVerifier

import java.net.URI

import org.slf4j.LoggerFactory

/**
 * Registers a credential from the invitation URI in the Intent data. It shows progress while the
 * SDK registers, hands an SMS confirmation step to [RegistrationSmsActivity], and returns to
 * [MainActivity] once the credential is registered.
 */
class RegistrationSplashActivity : CenterTitleActivity(), RegistrationListener {

    /**
     * Read once when the activity is constructed; every registration call and callback goes
     * through this object.
     */
    private val mMobileAccess = ServiceLocator.sharedLocator.mobileAccess

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration_splash)

        // A recreated activity does not start the registration a second time.
        if (savedInstanceState == null) {
            // The Android Uri becomes a java.net.URI through its string form; a string that is not
            // a valid URI makes the URI constructor throw URISyntaxException.
            val invitation = intent.data ?: throw FatalError("RegistrationSplashActivity started without an invitation URI")
            LOG.info("Registering a credential from an invitation")
            mMobileAccess.registerCredential(URI(invitation.toString()), this)
        }
    }

    override fun onSmsVerificationRequired(smsCodeVerifier: SmsCodeVerifier) {
        RegistrationSmsActivity.start(this, smsCodeVerifier)
    }

    override fun onRegistrationSucceeded(credential: MobileCredential) {
        LOG.info("Credential registered")
        // Back to the main screen, closing the registration screens above it.
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }

    override fun onRegistrationError(error: RegistrationError) {
        LOG.error("Registration failed", error)
        // Uses the error's own localized message, and falls back to the generic string when it has
        // none.
        showErrorAndFinish(error.localizedMessage ?: getString(R.string.unexpected_error))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes are left to the superclass call above.
        if (requestCode != RegistrationSmsActivity.REQUEST_SMS_CONFIRMATION_CODE) {
            return
        }
        // RESULT_OK needs nothing here: the registration goes on and reports its outcome to this
        // listener.
        when (resultCode) {
            // A cancelled SMS step closes the registration screen without a dialog.
            Activity.RESULT_CANCELED -> finish()
            RegistrationSmsActivity.RESULT_ERROR_INVITATION_EXPIRED ->
                showErrorAndFinish(getString(R.string.registration_error_invitation_expired))
            RegistrationSmsActivity.RESULT_ERROR_TOO_MANY_INVALID_CONFIRMATIONS ->
                showErrorAndFinish(getString(R.string.registration_error_too_many_invalid_confirmations))
        }
    }

    private fun showErrorAndFinish(message: String) {
        // The dialog cannot be cancelled, so back or an outside tap cannot dismiss it; the
        // activity finishes only from the OK button.
        AlertDialog.Builder(this)
            .setTitle(R.string.registration_failed)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { _, _ -> finish() }
            .show()
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(RegistrationSplashActivity::class.java)
    }
}
