/*
 * Loads one page into a WebView from the address in the starting intent, and sends the action
 * bar's up button to the normal back handling.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import com.mellarel.security.commandcentrecardholderapp.FatalError
import com.mellarel.security.commandcentrecardholderapp.R

/**
 * Shows the page whose address is passed in the "url" extra, such as the privacy policy or the
 * open source licences from the app's assets.
 */
class WebViewActivity : CenterTitleActivity() {

    private lateinit var mWebView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        // Starting this activity without a page address is fatal.
        val url = intent.getStringExtra(EXTRA_URL) ?: throw FatalError("No url was passed to the WebViewActivity")

        mWebView = findViewById(R.id.webview)
        mWebView.loadUrl(url)
    }

    //this is the back button
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // android.R.id.home is the up arrow. Sending it through the back dispatcher lets any
            // registered back callbacks run before the default, which finishes the activity.
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * The key callers must use for the page address; onCreate throws if it is missing.
         */
        const val EXTRA_URL = "url"
    }
}
