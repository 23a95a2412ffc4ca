/*
 * Shown when the cardholder has no credentials. It offers two ways forward: opening the device's
 * email app, or starting manual registration.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.mellarel.security.commandcentrecardholderapp.R

class NoCredentialsFragment : TabBarFragment() {
    override val nameId = R.string.register

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_no_credentials, container, false)

        // A main-selector intent opens the email app itself rather than a compose screen. NEW_TASK
        // launches that app in its own task.
        val emailIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val emailButton = view.findViewById<Button>(R.id.button_no_credentials_email)
        emailButton.setOnClickListener { startActivity(emailIntent) }
        // only offer the email button when an exported email app can handle the intent
        val emailEnabled = activity?.packageManager?.let {
            emailIntent.resolveActivityInfo(it, emailIntent.flags)
        }?.exported ?: false
        // GONE, so the hidden button takes no space.
        emailButton.visibility = if (emailEnabled) View.VISIBLE else View.GONE

        view.findViewById<Button>(R.id.button_no_credentials_register).setOnClickListener {
            // Uses the host activity as the context. This runs only on click, while the fragment
            // is attached.
            startActivity(Intent(activity, ManualRegistrationActivity::class.java))
        }
        return view
    }
}
