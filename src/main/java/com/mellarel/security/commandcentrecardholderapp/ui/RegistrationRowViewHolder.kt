package com.mellarel.security.commandcentrecardholderapp.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentrecardholderapp.R

/**
 * Represents a row in the registrations list.
 */
class RegistrationRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val mRegistrationNameTextView: TextView = itemView.findViewById(R.id.registrationNameTextView)
    private val mCredentialRevokedTextView: TextView = itemView.findViewById(R.id.credentialRevokedTextView)

    /**
     * Sets the UI elements of the item based on the received parameters.
     * @param name The user visible name of the registration
     * @param isRevoked Whether this specific registration is revoked
     */
    fun setRowDetails(name: String, isRevoked: Boolean) {
        mRegistrationNameTextView.text = name
        // GONE removes the label's space, so rows without a revocation show only the name.
        mCredentialRevokedTextView.visibility = if (isRevoked) View.VISIBLE else View.GONE
    }
}
