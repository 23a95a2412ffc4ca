/*
 * Shows one side of a digital ID full screen in a WebView and closes on a single tap. The ID and
 * side come from companion fields that the caller sets before starting the activity; onCreate
 * throws FatalError if no ID was set. The activity registers as a DigitalIdListener in onCreate
 * and unregisters in onDestroy. When an update adds, changes or removes the displayed ID, it
 * rebuilds the page from the HTML template and reloads it. onDestroy also resets allowClick so
 * another full-screen view can be opened.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.GestureDetector
import android.view.MotionEvent
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.mellarel.security.commandcentrecardholderapp.FatalError
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator
import com.mellarel.security.commandcentrecardholderapp.Util
import com.mellarel.security.mobileaccess.DigitalId
import com.mellarel.security.mobileaccess.DigitalIdListener
import com.mellarel.security.mobileaccess.DigitalIdStatusType
import java.util.Date

class DigitalIdFullscreenActivity : AppCompatActivity(), DigitalIdListener {
    companion object {
        // Page showing the digital ID image, with a status overlay when the ID is not active.
        const val HTML_TEMPLATE = """
<!DOCTYPE html>
<html style="background: black;">
<body style="margin: 0px;">
  <div style="position: fixed; width: 100%; height: 100%;">
    <img style="position: relative; width: 100%; height: 100%; object-fit: contain;" src="data:image/jpeg;base64,{image}" />
    <div style="background-color: rgba(0,0,0,0.6); position: fixed; left: 50%; top: 50%; transform: translate(-50%, -50%); width: 100%; height: 100%; display: {statusDisplay};"/>
    <div style="color: white; position: fixed; left: 50%; top: 50%; transform: translate(-50%, -50%); text-align: center">{status}</div>
  </div>
</body>
</html>
        """

        /**
         * These companion fields hand data across from DigitalIdSideAdapter's click handler, and
         * all instances share them.
         */
        var digitalId: DigitalId? = null
        /**
         * 0 means the front side and 1 means the rear side; the rear falls back to the front when
         * the ID has no rear image.
         */
        var digitalIdSide: Int = 0
        /**
         * The adapter clears this when it launches this activity, and onDestroy sets it back to
         * true, so taps open only one full-screen view at a time.
         */
        var allowClick: Boolean = true
    }

    private lateinit var mWebView: WebView
    private lateinit var mDisplayedDigitalId: DigitalId
    private var mIsDigitalIdDeleted: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_digital_id_fullscreen_dialog)

        mWebView = findViewById(R.id.webview)
        mWebView.settings.loadWithOverviewMode = true;
        mWebView.settings.useWideViewPort = true;
        mWebView.getSettings().builtInZoomControls = true;
        mWebView.getSettings().displayZoomControls = false;
        mWebView.getSettings().defaultFontSize = 40;
        mWebView.setBackgroundColor(Color.BLACK)

        // onSingleTapConfirmed only fires when the tap is not followed by a second one, so a
        // double tap does not close the screen.
        val gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                finish();
                return true
            }
        })
        mWebView.setOnTouchListener { _, motionEvent -> gestureDetector.onTouchEvent(motionEvent) }

        // The ID is held in an instance field so listener updates can replace it without touching
        // the shared companion field.
        mDisplayedDigitalId = digitalId ?: throw FatalError("Missing DigitalId")

        ServiceLocator.sharedLocator.mobileAccess.addDigitalIdListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        allowClick = true
        ServiceLocator.sharedLocator.mobileAccess.removeDigitalIdListener(this)
    }

    override fun onDigitalIdUpdated(addedOrUpdatedDigitalIds: List<DigitalId>, removedDigitalIds: List<DigitalId>, lastUpdateTime: Date?) {
        // IDs are byte arrays, so they are compared with contentEquals; == on arrays would compare
        // identity.
        val updatedDigitalId = addedOrUpdatedDigitalIds.firstOrNull { it.id contentEquals mDisplayedDigitalId.id }
        if (updatedDigitalId != null)
            mDisplayedDigitalId = updatedDigitalId

        // The check uses the ID as just updated. Once the deleted flag is set, nothing here clears
        // it.
        val deleted = removedDigitalIds.any { it.id contentEquals mDisplayedDigitalId.id }
        if (deleted)
            mIsDigitalIdDeleted = true

        // Updates that touch only other IDs cause no re-render.
        if (updatedDigitalId != null || deleted)
            renderFullscreenDigitalId()
    }

    private fun renderFullscreenDigitalId() {
        // Side 1 is used only when a rear image exists. Otherwise the front is shown.
        val image: ByteArray = if (digitalIdSide == 1 && mDisplayedDigitalId.rearSide != null)
            mDisplayedDigitalId.rearSide!!
        else
            mDisplayedDigitalId.frontSide

        val status =
            if (mIsDigitalIdDeleted)
                getString(R.string.digital_id_status_deleted)
            else
                mDisplayedDigitalId.statusValue

        // The status text is HTML-escaped before insertion. The overlay shows when the ID is
        // deleted or its status type is not ACTIVE; for example, an ACTIVE ID that is not deleted
        // gets "none", so only the image appears.
        val doc = HTML_TEMPLATE
            .replace("{image}", Util.encodeBase64(image))
            .replace("{statusDisplay}", if (mIsDigitalIdDeleted) "block" else if (mDisplayedDigitalId.statusType == DigitalIdStatusType.ACTIVE) "none" else "block")
            .replace("{status}", TextUtils.htmlEncode(status))
        // The base URL is null because the image is inline as a base64 data URI.
        mWebView.loadDataWithBaseURL(null, doc, "text/html", null, null)
    }
}
