package com.mellarel.security.commandcentrecardholderapp.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.mellarel.security.commandcentrecardholderapp.FatalError
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.RecyclerViewTableAdapter
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator
import com.mellarel.security.mobileaccess.CloudNetworkConnectionError
import com.mellarel.security.mobileaccess.DeleteOption
import com.mellarel.security.mobileaccess.DigitalIdError
import com.mellarel.security.mobileaccess.SaltoError
import com.mellarel.security.mobileaccess.SharedCredential

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * This activity displays the details of a mobile credential.
 */
class CredentialDetailsActivity : CenterTitleActivity(),
    RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface {

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(CredentialDetailsActivity::class.java)

        /**
         * The mobile credential ID that is shown in this activity.
         */
        const val EXTRA_MOBILE_CREDENTIAL_ID = "MOBILE_CREDENTIAL_ID"
    }

    /**
     * This is resolved when the activity instance is constructed, before onCreate runs.
     */
    private val mMobileAccess = ServiceLocator.sharedLocator.mobileAccess

    private lateinit var mSharedCredentials: List<SharedCredential>
    private lateinit var mRemoveRegistrationButton: View
    private lateinit var mProgressBar: ProgressBar
    private var mDeleteInProgress = false

    /**
     * Called to do initial creation of the activity.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut
     *   down then this Bundle contains the data it most recently supplied in onSaveInstanceState.
     *   Otherwise it is null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_credential_details)

        setTitle(R.string.credential)

        // Registered with this activity as lifecycle owner, so the callback is removed when the
        // activity is destroyed.
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        // Get the intent extra for the credential ID.
        val mobileCredentialId = intent.getStringExtra(EXTRA_MOBILE_CREDENTIAL_ID)
            ?: throw FatalError(
                "The mobile credential ID passed to the activity " +
                    "was null. Invalid state."
            )

        mRemoveRegistrationButton = findViewById(R.id.remove_credential_button)
        mProgressBar = findViewById(R.id.delete_progress_bar)

        // Find the mobile crednetial in the SDK from the credential ID.
        val mobileCredential = mMobileAccess.getMobileCredential(mobileCredentialId) ?: return

        // Display the site that the credential registered to.
        val facilityNameText = findViewById<TextView>(R.id.facility_name_text)

        // Display the date that the credential was registered on.
        val registrationDateValue = findViewById<TextView>(R.id.registration_date_value)

        // Show if the credential has second factor.
        val secondFactorText = findViewById<TextView>(R.id.second_factor_text)

        // End-to-end keys of the credential and the site
        val credentialE2eKeyText = findViewById<TextView>(R.id.credential_e2e_key_text)
        val credentialE2eKeyLabel = findViewById<TextView>(R.id.credential_e2e_key_label)
        val siteE2eKey = findViewById<TextView>(R.id.site_e2e_key)
        val siteE2eKeyLabel = findViewById<TextView>(R.id.site_e2e_key_label)

        // Shared Credential
        val sharedCredentialCardView =
            findViewById<CardView>(R.id.shared_credential_card_view)

        val sharedCredentialsRecyclerView =
            findViewById<RecyclerView>(R.id.shared_credentials_recycler_view)
        val sharedCredentialsRecyclerViewAdapter =
            RecyclerViewTableAdapter(sharedCredentialsRecyclerView, this)
        sharedCredentialsRecyclerView.adapter = sharedCredentialsRecyclerViewAdapter

        // Populate the ui with the details of the mobile credential.
        facilityNameText.text =
            if (mobileCredential.facilityName.isNotEmpty()) mobileCredential.facilityName
            else getString(R.string.default_facility_name)
        // The date is formatted with the device's locale and date settings.
        registrationDateValue.text = DateFormat.getDateFormat(this).format(
            mobileCredential.registeredDate
        )
        secondFactorText.visibility =
            if (mobileCredential.isSecondFactor) View.VISIBLE else View.GONE

        // The list is kept for the adapter callbacks below, and its size drives the row count.
        mSharedCredentials = mobileCredential.sharedCredentials
        sharedCredentialCardView.visibility =
            if (mSharedCredentials.isEmpty()) View.GONE else View.VISIBLE

        var e2ePublicKeyHex: String? = null
        var e2eDeviceKeyHex: String? = null
        // A failed key lookup is only logged. Both keys stay null and the key rows are hidden.
        try {
            val e2eSiteAndDeviceKeys =
                mMobileAccess.getE2eSiteAndDeviceKeysForDisplay(mobileCredential)
            e2ePublicKeyHex = e2eSiteAndDeviceKeys?.sitePublicKeyHex
            e2eDeviceKeyHex = e2eSiteAndDeviceKeys?.devicePublicKeyHex
        } catch (e: Exception) {
            // Failed to get the keys
            LOG.error("Failed to obtain E2e keys for display", e)
        }

        // Key rows are hidden when the site key is null or empty, and also when the credential is
        // revoked, even if keys were returned.
        val e2eIsNullOrEmpty = e2ePublicKeyHex.isNullOrEmpty() || mobileCredential.isRevoked
        val e2eKeyHide = if (e2eIsNullOrEmpty) View.GONE else View.VISIBLE

        siteE2eKey.visibility = e2eKeyHide
        siteE2eKeyLabel.visibility = e2eKeyHide
        credentialE2eKeyText.visibility = e2eKeyHide
        credentialE2eKeyLabel.visibility = e2eKeyHide

        // The site key is non-empty inside this branch, so only the device key can fall back to
        // not_found.
        if (e2eKeyHide == View.VISIBLE) {
            siteE2eKey.text = if (e2ePublicKeyHex.isNullOrEmpty()) getString(R.string.not_found)
            else e2ePublicKeyHex
            credentialE2eKeyText.text =
                if (e2eDeviceKeyHex.isNullOrEmpty()) getString(R.string.not_found)
                else e2eDeviceKeyHex
        }

        val credentialRevokedLabel = findViewById<TextView>(R.id.credential_revoked_label)
        val credentialRevokedDetails = findViewById<TextView>(R.id.credential_revoked_details)

        credentialRevokedLabel.visibility =
            if (mobileCredential.isRevoked) View.VISIBLE else View.GONE

        credentialRevokedDetails.visibility =
            if (mobileCredential.isRevoked) View.VISIBLE else View.GONE

        // Set up listener for the remove registration button.
        mRemoveRegistrationButton.setOnClickListener {
            val removeRegistrationAlertDialog = AlertDialog.Builder(this)
            removeRegistrationAlertDialog.setTitle(R.string.warning)
                .setMessage(R.string.credential_deletion_confirmation)
                .setPositiveButton(R.string.delete) { dialogInterface, _ ->
                    mDeleteInProgress = true
                    // Disable the button, hide it and show the progress bar
                    mRemoveRegistrationButton.isEnabled = false
                    mRemoveRegistrationButton.visibility = View.GONE
                    mProgressBar.visibility = View.VISIBLE
                    val handler = Handler(Looper.getMainLooper())

                    // Delete the mobile credential and navigate back.
                    mMobileAccess.deleteMobileCredential(mobileCredential, DeleteOption.DEFAULT) { _, throwable ->
                        mDeleteInProgress = false
                        // Timing after the SDK callback: 500 ms later the progress bar is hidden,
                        // and after a deletion the activity finishes 500 ms after that, about 1 s
                        // in total; after a failure the button comes back beside the error dialog.
                        // Both steps are posted to the main looper, so the view change and finish()
                        // run on the main thread. The flag is already cleared, so back works during
                        // this delay.
                        handler.postDelayed({
                            // For a better user experience, a delay is introduced before
                            // hiding the progress bar.
                            mProgressBar.visibility = View.INVISIBLE
                            // hide it and back
                            if (throwable == null) {
                                handler.postDelayed(
                                    { finish() },
                                    500
                                )
                            } else {
                                mRemoveRegistrationButton.isEnabled = true
                                mRemoveRegistrationButton.visibility = View.VISIBLE
                            }
                        }, 500)

                        // Display errData if deletion fails
                        throwable?.let {
                            // Specific SDK error types get their own message. Anything else gets
                            // the generic message with the cause's text.
                            var errMessage: String

                            if (it is CloudNetworkConnectionError.NetworkFailure) {
                                errMessage = getString(R.string.error_cloud_connection_error)
                                showCredentialDeleteErrorDialog(errMessage)
                            } else if (it is SaltoError.DeleteKeyFailed) {
                                errMessage = getString(R.string.salto_key_delete_failed)
                                showCredentialDeleteErrorDialog(errMessage)
                            } else if (it is DigitalIdError.DeleteIdFailed) {
                                errMessage = getString(R.string.digital_id_delete_failed)
                                showCredentialDeleteErrorDialog(errMessage)
                            } else {
                                errMessage = getString(R.string.credential_deletion_error)
                                // If the throwable has no cause, the value passed to the format
                                // string is null.
                                errMessage = String.format(errMessage, it.cause?.localizedMessage)
                                showCredentialDeleteErrorDialog(errMessage)
                            }
                        }
                    }

                    // This dismisses only the confirmation dialog. The delete continues in the
                    // background.
                    dialogInterface.dismiss()
                }
                .setNegativeButton(
                    R.string.cancel
                ) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
                .setIcon(android.R.drawable.ic_dialog_alert).show()
        }
    }

    // Popup an error dialog using the passed errMessage
    private fun showCredentialDeleteErrorDialog(errMessage: String) {
        val credentialDeletionFailureAlertDialog = AlertDialog.Builder(this)

        credentialDeletionFailureAlertDialog
            .setMessage(errMessage)
            .setPositiveButton(R.string.ok) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
    }

    private val onBackPressedCallback: OnBackPressedCallback =
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // While a delete is in progress, back presses are swallowed so the activity stays
                // open until the SDK callback clears the flag.
                if (mDeleteInProgress) {
                    return
                }
                finish()
            }
        }

    /**
     * Callback for when an item has been selected in the activity options menu.
     *
     * @param item The menu item that was selected.
     *
     * @return Returns false to allow normal menu processing to proceed, true to consume it here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Pass backup button event to onBackPressed
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A recycler view adapter will call this method to register it's view holders
     *
     * @param recyclerView referring recycler view
     * @param adapter recycle view adapter belonging to the recycler view
     */
    override fun registerViewHolders(
        recyclerView: RecyclerView?,
        adapter: RecyclerViewTableAdapter
    ) {
        // Section 0 is the only section, matching numberOfSectionsInRecyclerView.
        adapter
            .registerViewHolderForSection(
                R.layout.viewholder_shared_credential_row, ::SharedCredentialItemRowViewHolder, 0
            )
    }

    /**
     * A recycler view adapter will call this method to bind a viewHolder for rendering an item
     * for display at a given index path.
     *
     * @param recyclerView the recycler view referring to the recycler view table adapter.
     * @param holder the view holder into which to render the contents for the item.
     * @param indexPath the IndexPath for which this item is located.
     */
    override fun bindViewHolderForRowAtIndexPath(
        recyclerView: RecyclerView,
        holder: RecyclerView.ViewHolder,
        indexPath: RecyclerViewTableAdapter.IndexPath
    ) {
        // The cast relies on only one view holder type being registered, in registerViewHolders.
        val sharedCredentialItemRowViewHolder = holder as SharedCredentialItemRowViewHolder
        // The row index is in range because numberOfRowsInSection returns this list's size.
        val sharedCredential = mSharedCredentials[indexPath.row]

        sharedCredentialItemRowViewHolder.setSharedCredentialName(
            sharedCredential.facilityName.let {
                // Shared credentials with an empty facility name are shown with a placeholder
                // name.
                if (it.isNotEmpty()) sharedCredential.facilityName
                else getString(R.string.shared_site_placeholder_name)
            }
        )
    }

    /**
     * A recycler view adapter will call this method to determine the number of items in a given
     * item section.
     *
     * @param recyclerView the recycler view referring to the item list.
     * @param section the item section number for which to provide the number of items.
     */
    override fun numberOfRowsInSection(recyclerView: RecyclerView, section: Int): Int {
        return mSharedCredentials.size
    }

    /**
     * A recycler view adapter will call this method to notify the receiver the row that had been
     * selected.
     *
     * @param recyclerView the recycler view referring to the item list.
     * @param holder the view holder into which to render the contents for the item.
     * @param indexPath the IndexPath for which this item is located.
     */
    override fun didSelectRowAtIndexPath(
        recyclerView: RecyclerView?,
        holder: RecyclerView.ViewHolder?,
        indexPath: RecyclerViewTableAdapter.IndexPath?
    ) {
        // No action taken
    }

    /**
     * A recycler view adapter will call this method to determine the number of sections in the item
     * list.
     *
     * @param recyclerView the recycler view referring to the item list.
     */
    override fun numberOfSectionsInRecyclerView(recyclerView: RecyclerView): Int {
        // We always have just one section here.
        return 1
    }
}
