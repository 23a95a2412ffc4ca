/*
 * Lets the user register this device by picking a region from a spinner, entering a registration
 * code and, for the custom choice, a server address. The selected region's url decides everything:
 * an empty url means custom, a url ending in "/demo_credentials" means demo, and anything else is
 * a coded region. Selection changes show or hide the two input layouts and swap the code field's
 * filters and dash-inserting watcher. On register, the inputs go to the mobile access SDK, which
 * resolves them into an invitation URI, and that URI is the data of the intent that starts
 * RegistrationSplashActivity. Inputs are saved to shared preferences on pause and on register, and
 * restored on create, resume and after each register.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.text.method.TextKeyListener
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.os.ConfigurationCompat

import com.mellarel.security.commandcentrecardholderapp.FatalError
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator

import java.net.URISyntaxException

class ManualRegistrationActivity : CenterTitleActivity() {
    /**
     * Order matters: restoreSettings falls back to index 0, and saveSettings reads this array by
     * the spinner position, so the adapter must be built from this same array.
     */
    private lateinit var mRegions: Array<Region>

    private val mServiceLocator = ServiceLocator.sharedLocator
    private lateinit var mServerLayout: View
    private lateinit var mRegistrationCodeLayout: View
    private lateinit var mServerAddressEditText: EditText
    private lateinit var mRegistrationCodeEditText: EditText
    private lateinit var mRegisterButton: Button

    private lateinit var mServerAddressSpinner: Spinner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each region's kind comes from its url alone, so the custom entry must keep an empty url
        // and the demo entry must keep the "/demo_credentials" suffix.
        mRegions = arrayOf(
            Region(getString(R.string.manual_registration_region_australia),"https://region-one.service.example"),
            Region(getString(R.string.manual_registration_region_demo), "https://region-one.service.example/api/demo_credentials"),
            Region(getString(R.string.manual_registration_region_custom), ""),
        )
        setContentView(R.layout.activity_register)

        setTitle(R.string.register)

        mServerLayout = findViewById(R.id.manual_registration_url_layout)
        mRegistrationCodeLayout = findViewById(R.id.manual_registration_code_layout)
        mServerAddressEditText = findViewById(R.id.manual_registration_custom_url)
        mRegistrationCodeEditText = findViewById(R.id.manual_registration_code)
        mRegisterButton = findViewById(R.id.manual_registration_register_button)
        mRegisterButton.setOnClickListener(mRegisterButtonListener)
        mServerAddressSpinner = findViewById(R.id.manual_registration_server_spinner)
        val adapter = RegionAdapter(this, R.layout.viewholder_manual_registration_spinner_row,
            R.layout.viewholder_manual_registration_spinner_dropdown_row, mRegions)
        mServerAddressSpinner.adapter = adapter
        mServerAddressSpinner.onItemSelectedListener = mSpinnerListener

        // Runs after the adapter is attached, so setSelection has rows to select.
        restoreSettings()
    }

    private fun onRegisterButtonClick(view: View) {
        // Every non-demo choice needs a code, including custom; demo registers with an empty code.
        if (mRegistrationCodeEditText.text.toString().isEmpty() && !isDemoRegionSelected()) {
            Toast.makeText(this,
                getString(R.string.manual_registration_error_invitation_code_required),
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // Saves before registering, so the choice survives even when the next screen takes over.
        saveSettings()

        currentFocus?.let {
            val imm = getSystemService(android.content.Context.INPUT_METHOD_SERVICE)
                as InputMethodManager
            imm.hideSoftInputFromWindow(it.windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY)
        }

        val region = mServerAddressSpinner.selectedItem as Region
        if (isCustomRegionSelected()) {
            register(mServerAddressEditText.text.toString(), mRegistrationCodeEditText.text.toString())
        } else if (isDemoRegionSelected()) {
            // Uses the first configured locale as a language tag, so with "en-AU" the address
            // becomes the demo url plus "?locale=en-AU".
            val locale = ConfigurationCompat.getLocales(resources.configuration)[0]!!.toLanguageTag()
            register("${region.url}?locale=$locale", "")
        } else {
            register(region.url, mRegistrationCodeEditText.text.toString())
        }

        // startActivity does not block, so this reloads the just-saved values into the views
        // straight away.
        restoreSettings()
    }

    /** Returns true if the user has selected 'Custom URL' */
    private fun isCustomRegionSelected()
        = (mServerAddressSpinner.selectedItem as Region).url == ""

    /** Returns true if the user has selected 'Demo' */
    private fun isDemoRegionSelected()
        = (mServerAddressSpinner.selectedItem as Region).url.endsWith("/demo_credentials")

    /**
     * The field and property initializers run at construction, before onCreate, but this listener
     * only touches the lateinit views when a selection event fires, by which time they are set.
     */
    private val mSpinnerListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
            if (isCustomRegionSelected()) {
                mServerLayout.visibility = View.VISIBLE
                mRegistrationCodeLayout.visibility = View.VISIBLE
                mRegistrationCodeEditText.removeTextChangedListener(mRegistrationCodeTextWatcher)
                // Replacing the filters drops AllCaps and the character filter, so custom codes
                // may hold any characters, up to 60.
                mRegistrationCodeEditText.filters = arrayOf(
                    InputFilter.LengthFilter(60)
                )
                mRegistrationCodeEditText.keyListener = TextKeyListener.getInstance()
                // they have chosen custom url so start editing the url
                mServerAddressEditText.requestFocus()
            } else if (isDemoRegionSelected()) {
                // Both fields are hidden, so the code field keeps whatever filters and watcher the
                // previous selection left.
                mServerLayout.visibility = View.GONE
                mRegistrationCodeLayout.visibility = View.GONE
            } else {
                mServerLayout.visibility = View.GONE
                mRegistrationCodeLayout.visibility = View.VISIBLE
                // at most once, however often a coded region is chosen
                mRegistrationCodeEditText.removeTextChangedListener(mRegistrationCodeTextWatcher)
                mRegistrationCodeEditText.addTextChangedListener(mRegistrationCodeTextWatcher)
                // AllCaps comes first, so lowercase input is upper-cased before
                // mAlphaNumericFilter checks it; 19 fits four groups of four characters plus three
                // dashes.
                mRegistrationCodeEditText.filters = arrayOf(
                    InputFilter.AllCaps(),
                    InputFilter.LengthFilter(19),
                    mAlphaNumericFilter
                )
            }
        }

        override fun onNothingSelected(adapterView: AdapterView<*>) {
        }
    }

    override fun onResume() {
        super.onResume()
        // register disables the button, and nothing re-enables it after a successful launch, so
        // coming back to this screen does.
        mRegisterButton.isEnabled = true
        restoreSettings()
    }

    override fun onPause() {
        super.onPause()
        // Keeps unfinished input when the user leaves this screen without registering.
        saveSettings()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                // The toolbar's home arrow behaves like the system back action.
                onBackPressedDispatcher.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun register(serverAddress: String, registrationCode: String) {
        // Blocks repeat taps while registering; onResume, or a refused address, enables the button
        // again.
        mRegisterButton.isEnabled = false

        // Only URISyntaxException is caught; any other exception from the SDK escapes this method
        // with the button still disabled.
        try {
            // Validate the invitation URI using the mobile access SDK
            val invitationURI = mServiceLocator.mobileAccess
                .resolveInvitationUri(serverAddress, registrationCode)

            // Convert the URI into a URL so it can be intent serialized
            val invitationURL = invitationURI.toString()

            // Launch the registration splash activity with the registration URL
            val intent = Intent(this, RegistrationSplashActivity::class.java)
            // The string form is parsed into an android Uri so it can travel as the intent's data.
            intent.data = Uri.parse(invitationURL)
            startActivity(intent)
        } catch (e: URISyntaxException) {
            // The URI was not valid
            val s = String.format("Invalid URI %s, error %s",
                mServerAddressEditText.text,
                e.message)
            Toast.makeText(
                this,
                s,
                Toast.LENGTH_LONG
            ).show()
            mRegisterButton.isEnabled = true
        }
    }

    private fun restoreSettings() {
        // Restore configuration settings
        val pref = ServiceLocator.sharedLocator.preferences
        // With nothing saved, the first region is used; a saved url that matches no region leaves
        // the spinner selection unchanged.
        val regionUrl = pref.cloudRegionUrl ?: mRegions[0].url
        for (i in mRegions.indices) {
            if (mRegions[i].url == regionUrl) {
                mServerAddressSpinner.setSelection(i)
                break
            }
        }

        mServerAddressEditText.setText(pref.cloudCustomUrl)

        mRegistrationCodeEditText.setText(pref.lastCredentialRegistrationCode)
    }

    private fun saveSettings() {
        val pref = ServiceLocator.sharedLocator.preferences
        // The url, not the position, is stored, so restoreSettings matches by url and still finds
        // a region if the array is reordered.
        pref.cloudRegionUrl = mRegions[mServerAddressSpinner.selectedItemPosition].url

        pref.lastCredentialRegistrationCode = mRegistrationCodeEditText.text.toString()
        pref.cloudCustomUrl = mServerAddressEditText.text.toString()
    }

    /**
     * A display name plus the url that both serves as the server address and marks the region's
     * kind.
     */
    private class Region(val name: String, val url: String)

    /**
     * Checks the whole inserted chunk: if any character is outside the allowed set, returning ""
     * drops all of it, while null keeps the input as typed. Pasting "AB1C" inserts nothing,
     * because '1' is not allowed.
     */
    private val mAlphaNumericFilter: InputFilter = InputFilter { source, _, _, _, _, _ ->
        for (i in 0 until source.length) {
            if (ALLOWED_REGISTRATION_CHARACTERS.indexOf(source[i]) < 0)
                return@InputFilter ""
        }
        null
    }

    /**
     * Puts dashes between the four-character groups of a coded registration code; it is attached
     * only while a coded region is selected.
     */
    private val mRegistrationCodeTextWatcher = object : TextWatcher {
        var length = 0

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            // Records the length before each edit, so afterTextChanged can tell typing from
            // deleting.
            length = mRegistrationCodeEditText.text.toString().length
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(edt: Editable) {
            val str = edt.toString()
            // Typing "D" after "ABC" gives length 4, which grew from 3, so a dash is appended to
            // make "ABCD-"; that append runs the watcher again with lengths 4 and 5, which matches
            // neither branch.
            if ((str.length == 4 || str.length == 9 || str.length == 14) && length < str.length) {
                mRegistrationCodeEditText.append("-")
            } else if (length % 5 == 0) {
                // Only a backspace over the dash takes the character before it too; a larger
                // deletion, such as the whole code, is left as it is.
                if (length - 1 == str.length) {
                    // Backspacing "ABCD-" leaves "ABCD" with a previous length of 5, so the range
                    // 3 to 4 removes the 'D' and leaves "ABC"; the nested call sees lengths 4 and
                    // 3 and does nothing.
                    val removeAt = length
                    mRegistrationCodeEditText.text.delete(removeAt - 2, removeAt - 1)
                }
            }
        }
    }

    /**
     * Wraps onRegisterButtonClick so it can be set in onCreate as the button's click listener.
     */
    private val mRegisterButtonListener = View.OnClickListener { v -> onRegisterButtonClick(v) }

    /**
     * Serves the spinner with two row layouts, one for the closed spinner and one for the
     * dropdown, and each row only shows the region's name.
     */
    private class RegionAdapter(private val mContext: Context, private val mDisplayLayoutId: Int, private val mDropdownLayoutId:Int, private val mRegions: Array<Region>) :
        ArrayAdapter<Region>(mContext, mDisplayLayoutId, mRegions) {

        override fun getView(position: Int, convertView: View?, container: ViewGroup): View {
            var view = convertView
            val holder: RegionViewHolder
            if (view == null) {
                // The cast assumes the adapter was created with an Activity, as onCreate does.
                val inflater: LayoutInflater = (mContext as Activity).layoutInflater
                // A newly inflated row gets a holder stored in its tag, so recycled rows reuse the
                // cached TextView instead of searching again.
                view = inflater.inflate(mDisplayLayoutId, container, false) ?: throw FatalError("Cannot inflate view")
                val layout = view.findViewById<View>(R.id.manual_registration_spinner_row_name) as TextView
                holder = RegionViewHolder(
                    layout
                )
                view.tag = holder
            } else {
                holder = view.tag as RegionViewHolder
            }
            val region = mRegions[position]
            holder.regionName.text = region.name
            return view
        }

        override fun getDropDownView(position: Int, convertView: View?, container: ViewGroup): View {
            var view = convertView
            val holder: RegionViewHolder
            if (view == null) {
                val inflater: LayoutInflater = (mContext as Activity).layoutInflater
                view = inflater.inflate(mDropdownLayoutId,
                    container, false) ?: throw FatalError("cannot inflate view")
                // The dropdown layout uses its own TextView id, different from the one getView
                // looks up.
                val layout = view.findViewById<View>(R.id.manual_registration_spinner_dropdown_row_name) as TextView
                holder = RegionViewHolder(
                    layout
                )
                view.tag = holder
            } else {
                holder = view.tag as RegionViewHolder
            }
            val region = mRegions[position]
            holder.regionName.text = region.name
            return view
        }
    }
    /**
     * Caches a row's name TextView; it is stored in the row's tag by RegionAdapter.
     */
    class RegionViewHolder(val regionName: TextView)
    companion object {
        private const val ALLOWED_REGISTRATION_CHARACTERS = "23456789-ABCDEFGHJKLMNPQRSTUVWXYZ"
    }
}
