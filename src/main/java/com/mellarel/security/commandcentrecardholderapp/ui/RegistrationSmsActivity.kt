/*
 * Collects a six-digit SMS confirmation code, either typed by the user or captured from an SMS by
 * the SmsRetriever, sends it to the SmsCodeVerifier passed to start, and ends with a result code
 * for the calling activity. start stores the verifier in a companion field before launching, so it
 * has to run before this activity is created, and finish clears it. Typed input and the retriever
 * broadcast both go through afterTextChanged; the broadcast reaches it through a delayed setText.
 * mProcessingRequest lets only one check run at a time, and a wrong code shakes and clears the
 * field before input opens again.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback

import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.mobileaccess.FatalError
import com.mellarel.security.mobileaccess.SmsCodeVerifier
import com.mellarel.security.mobileaccess.SmsVerificationError
import com.mellarel.security.mobileaccess.SmsVerificationResultListener
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

import org.slf4j.LoggerFactory

/**
 * Activity responsible for:
 * * Collecting SMS confirmation code via UI
 * * Resolving the correct confirmation code request from the server
 * * Notifying the caller of the operation status
 */
class RegistrationSmsActivity : CenterTitleActivity(), TextWatcher {


    companion object {

        /**
         * Kept in the companion because the activity is created by the system from an Intent that
         * does not carry it. sendConfirmationCode throws FatalError while it is null, and finish
         * resets it, so every launch needs its own start call.
         */
        private var sCurrentSmsCodeVerifier: SmsCodeVerifier? = null

        fun start(activity: Activity, codeVerifier: SmsCodeVerifier) {

            sCurrentSmsCodeVerifier = codeVerifier

            val intent = Intent(
                activity,
                RegistrationSmsActivity::class.java
            )

            // The caller gets RESULT_OK, RESULT_CANCELED or one of the two error codes below in
            // onActivityResult under this request code.
            activity.startActivityForResult(intent,
                REQUEST_SMS_CONFIRMATION_CODE
            )
        }

        const val REQUEST_SMS_CONFIRMATION_CODE = 123

        /**
         * This result code is returned to the device registration when an
         * invitation has expired.
         */
        const val RESULT_ERROR_INVITATION_EXPIRED = 1404

        /**
         * This result code is returned to the device registration when there have
         * been too many verification attempts.
         */
        const val RESULT_ERROR_TOO_MANY_INVALID_CONFIRMATIONS = 1410

        private val LOG = LoggerFactory.getLogger(RegistrationSmsActivity::class.java)
    }

    override fun beforeTextChanged(textField: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(textField: CharSequence, start: Int, before: Int, count: Int) {
    }

    /**
     * Submits only when the text is exactly six characters long and parses as an Int. For example,
     * "482913" is sent as 482913, "012345" is sent as the number 12345, and "12a456" fails
     * toIntOrNull, so nothing is sent.
     */
    override fun afterTextChanged(textField: Editable) {

        // While a check or the wrong-code animation runs, edits do not submit. This includes the
        // field being cleared when the animation ends.
        if (mProcessingRequest) {
            return
        }

        val codeText = textField.toString()
        val code = codeText.toIntOrNull()

        if (textField.length == 6 && code != null) {
            sendConfirmationCode(code)
        }
    }

    /**
     * Receives the SmsRetriever broadcast that onCreate registers; onDestroy unregisters it.
     */
    private val smsBroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent?) {
            intent ?: return

            if (intent.action == SmsRetriever.SMS_RETRIEVED_ACTION) {
                val extras = intent.extras ?: return
                val status = extras[SmsRetriever.EXTRA_STATUS] as Status
                // A non-success status, such as a timeout, is ignored, so the user can still type
                // the code by hand.
                if (status.statusCode == CommonStatusCodes.SUCCESS) {
                    val sms = extras[SmsRetriever.EXTRA_SMS_MESSAGE] as String
                    // Takes the first run of six consecutive digits anywhere in the message. For
                    // example, "Your code 482913 expires soon" yields 482913.
                    val confirmationCode = Regex("\\d\\d\\d\\d\\d\\d").find(sms)?.groupValues?.firstOrNull()
                    if (confirmationCode != null) {
                        LOG.debug("Extracted confirmation code from SmsRetriever message")

                        val popupWindow = showCapturedPopup(confirmationCode)
                        // Kept in a field so onDestroy can dismiss a popup that is still showing.
                        mCapturedPopup = popupWindow
                        // The captured code stays on the popup for 1.5 s before being put into the
                        // field. Setting the text runs afterTextChanged, which submits the code.
                        // onDestroy drops both when the activity ends first.
                        mMainHandler.postDelayed({
                            mConfirmationCodeTextField.setText(confirmationCode)
                            popupWindow.dismiss()
                        }, 1500)


                    } else {
                        LOG.warn("Could not extract confirmation code from SMS message:\n\"{}\"", sms)
                    }
                }
            }
        }
    }

    /**
     * Builds a text popup that ignores input and shows the captured code, and returns it so the
     * caller can dismiss it. The popup is centred horizontally and pushed down from the top by the
     * field's bottom coordinate plus 10.
     */
    fun showCapturedPopup(confirmationCode: String): PopupWindow {
        // initialize a pop up window type

        val textview = TextView(this)
        textview.text = String.format(
            getString(R.string.captured_confirmation_code),
            confirmationCode)
        // setPaddingRelative takes pixel values, so this padding is 16 px on every side.
        textview.setPaddingRelative(16, 16, 16, 16)
        textview.textAlignment = View.TEXT_ALIGNMENT_CENTER
        textview.setTextAppearance(this, R.style.HugeTextAppearanceNonClickable)
        textview.setBackgroundColor(resources.getColor(R.color.captured_confirmation_code_overlay_background))
        textview.setTextColor(resources.getColor(R.color.white))


        val popupWindow = PopupWindow()
        // the popup takes neither focus nor touches
        popupWindow.isFocusable = false
        popupWindow.isOutsideTouchable = false
        popupWindow.isTouchable = false
        popupWindow.contentView = textview
        popupWindow.setWindowLayoutMode(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)

        // show the popup window
        // which view you pass in doesn't matter, it is only used for the window token
        val baseView = findViewById<RelativeLayout>(R.id.registrationSmsLayout)

        // The y offset places the popup just below where the field's bottom edge sits within its
        // parent.
        popupWindow.showAtLocation(baseView, Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, mConfirmationCodeTextField.bottom + 10)
        return popupWindow
    }


    /**
     * Assigned in onCreate; the watcher and animation code reach it only after that.
     */
    private lateinit var mConfirmationCodeTextField: EditText
    private lateinit var mProgressBar: ProgressBar
    /**
     * True from submission until verification finishes or the wrong-code animation ends;
     * afterTextChanged ignores input while it is set.
     */
    private var mProcessingRequest = false
    /**
     * Main-looper handler used only for the delayed entry of a captured code; onDestroy clears all
     * of its pending callbacks.
     */
    private val mMainHandler = Handler(Looper.getMainLooper())
    private var mCapturedPopup: PopupWindow? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration_sms)

        // Hide back button
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        mConfirmationCodeTextField = findViewById(R.id.confirmationCodeTextField)
        // Phone input type brings up a numeric-style keypad.
        mConfirmationCodeTextField.setRawInputType(InputType.TYPE_CLASS_PHONE)
        mConfirmationCodeTextField.addTextChangedListener(this)

        mProgressBar = findViewById(R.id.progressBar)
        mProgressBar.visibility = View.INVISIBLE

        mConfirmationCodeTextField.requestFocus()

        // Keeps the keyboard showing so the user can type the code straight away.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        // Tied to this activity's lifecycle; the callback is empty, so the back gesture is
        // consumed and does nothing.
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        val client = SmsRetriever.getClient(this)

        val intentFilter = IntentFilter()
        intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION)

        // Only senders holding SmsRetriever.SEND_PERMISSION can deliver broadcasts to this
        // receiver. The broadcast comes from Play services, so from API 33 the receiver is
        // registered as exported; a receiver without the flag is refused from Android 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(smsBroadcastReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(smsBroadcastReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null)
        }

        // Starts waiting for a matching SMS. A failure is only logged, which leaves manual entry
        // as the way to give the code.
        val task = client.startSmsRetriever()
        task.addOnSuccessListener {
            LOG.debug("smsRetriever started!")
        }
        task.addOnFailureListener {
            LOG.warn("smsRetriever failed to start!", it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Matches the registration in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(smsBroadcastReceiver)
        mMainHandler.removeCallbacksAndMessages(null)
        mCapturedPopup?.dismiss()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.menu_cancel_x, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            // The cancel item is the only way out besides a verifier result, since back is
            // disabled.
            R.id.action_cancel -> {
                setResult(Activity.RESULT_CANCELED)
                finish()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Sets the busy flag and shows the progress bar before calling the verifier. Each listener
     * path either finishes with a result code or goes to wrongConfirmationCodeEntered, which
     * clears the flag once its animation is done.
     */
    private fun sendConfirmationCode(confirmationCode: Int) {
        mProcessingRequest = true
        mProgressBar.visibility = View.VISIBLE

        // Reaching this point without start having stored a verifier is treated as a fatal
        // programming error.
        val verifier = sCurrentSmsCodeVerifier ?: throw FatalError(
            "sendConfirmationCode invoked without sCurrentSmsCodeVerifier having been set")

        val listener = object : SmsVerificationResultListener {

            override fun onSmsVerificationSucceeded() {
                setResult(Activity.RESULT_OK)
                finish()
            }

            override fun onSmsVerificationError(error: SmsVerificationError) {
                // An incorrect code and any error not listed here both restart entry. An expired
                // invitation or too many messages ends the activity with its own result code.
                when (error) {
                    is SmsVerificationError.VerificationCodeIncorrect ->
                        wrongConfirmationCodeEntered()

                    is SmsVerificationError.InvitationExpired -> {
                        setResult(RESULT_ERROR_INVITATION_EXPIRED)
                        finish()
                    }

                    is SmsVerificationError.TooManySmsMessagesSent -> {
                        setResult(RESULT_ERROR_TOO_MANY_INVALID_CONFIRMATIONS)
                        finish()
                    }

                    else -> {
                        LOG.error("Unexpected error verifying SMS", error)
                        // The unlisted error is logged and shown as a toast, then handled like a
                        // wrong code so the user can try again.
                        Toast.makeText(
                            this@RegistrationSmsActivity,
                            "Unexpected result from server",
                            Toast.LENGTH_LONG
                        )
                            .show()

                        wrongConfirmationCodeEntered()
                    }
                }
            }
        }

        verifier.checkVerificationCode(confirmationCode, listener)
    }

    /**
     * Keeps mProcessingRequest true through a 450 ms shake and a 150 ms fade-out. Only the fade's
     * end action clears the text, restores opacity and allows submission again.
     */
    private fun wrongConfirmationCodeEntered() {
        mProcessingRequest = true
        mProgressBar.visibility = View.INVISIBLE

        val textField = mConfirmationCodeTextField
        // translationX swings between +30 and -30 three times and returns to 0, so the field comes
        // back to its place.
        val animation = ObjectAnimator
            .ofFloat(textField, "translationX", 0f, 30f, -30f, 30f, -30f, 30f, -30f, 0f)
            .setDuration(450)
        animation.addListener(object : Animator.AnimatorListener {

            override fun onAnimationEnd(animator: Animator) {
                textField
                    .animate()
                    .alpha(
                        0f
                    )
                    .setDuration(
                        150
                    )
                    .withEndAction {
                        // Cleared while the flag is still true, so this edit does not submit
                        // anything through afterTextChanged.
                        textField.setText("")
                        // A zero-length animation back to full opacity makes the empty field
                        // visible again at once.
                        textField.animate().alpha(1f).setDuration(0)
                        mProcessingRequest = false
                    }
            }

            override fun onAnimationRepeat(animator: Animator) {
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationStart(animator: Animator) {
            }
        })
        animation.start()
    }

    /**
     * Clearing the verifier here covers every exit: success, both error codes and cancel.
     */
    override fun finish() {
        super.finish()

        sCurrentSmsCodeVerifier = null
    }

    /**
     * Back button effectively disabled (cancel button still exists though).
     */
    private val onBackPressedCallback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        // Left empty on purpose so that pressing back does nothing on this screen.
        override fun handleOnBackPressed() {
        }
    }
}
