package com.mellarel.security.commandcentrecardholderapp.ui

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

import com.mellarel.security.commandcentrecardholderapp.R

/**
 * Replaces the action bar title with a centered custom view and routes setTitle calls into it.
 */
abstract class CenterTitleActivity : AppCompatActivity() {

    /**
     * Read after super.onCreate, so a subclass must set it false before calling super.onCreate to
     * skip the initial title.
     */
    var setCenteredTitleOnCreate: Boolean = true
    private var mSetupDone = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Re-apply custom title after onCreate() finishes (if needed)
        if (setCenteredTitleOnCreate) {
            setCenteredTitle(title)
        }
    }

    // Intercept title setter, re-route it to the custom title method.
    override fun setTitle(title: CharSequence) {
        setCenteredTitle(title)

        // Once the custom view is installed, the platform title is no longer updated.
        if (!mSetupDone) {
            super.setTitle(title)
        }
    }

    // Intercept title setter, re-route it to the custom title method.
    override fun setTitle(titleId: Int) {
        super.setTitle(titleId)
        setCenteredTitle(getText(titleId))
    }

    private fun setCenteredTitle(title: CharSequence) {
        // This function can be called multiple times, so we need to check if we've setup the action bar before
        var titleTextView: TextView? = null

        // The support action bar is preferred and the platform action bar is the fallback. With
        // neither, no title is shown.
        if (supportActionBar != null) {
            if (!mSetupDone) {
                supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
                supportActionBar!!.setCustomView(
                    layoutInflater.inflate(R.layout.template_centered_title_actionbar, null),
                    ActionBar.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER
                    )
                )

                // Optional -> setup back navigation
                supportActionBar!!.setDisplayHomeAsUpEnabled(parentActivityIntent != null)
            }
            // Find title text view
            if (supportActionBar!!.customView != null) {
                // Assumes the inflated template contains a TextView with this id.
                titleTextView = supportActionBar!!.customView.findViewById<View>(R.id.textViewTitle) as TextView
            }
        } else if (actionBar != null) {
            if (!mSetupDone) {
                actionBar!!.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM)
                actionBar!!.setCustomView(
                    layoutInflater.inflate(R.layout.template_centered_title_actionbar, null),
                    android.app.ActionBar.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER
                    )
                )
            }
            // Find title text view
            if (actionBar!!.customView != null) {
                titleTextView = actionBar!!.customView.findViewById<View>(R.id.textViewTitle) as TextView
            }
        }

        // Set even when no action bar exists, so a later call never installs the custom view.
        mSetupDone = true
        if (titleTextView != null) {
            titleTextView.text = title
        }
    }
}
