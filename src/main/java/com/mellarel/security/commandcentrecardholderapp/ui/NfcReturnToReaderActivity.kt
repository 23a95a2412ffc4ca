/*
 * Shows a full-screen prompt while the mobile access SDK waits for the phone to be brought back to
 * a reader. onCreate starts the auto-connect animation and registers the activity as an automatic
 * access listener. The activity closes its task as soon as the SDK reports a return to the reader,
 * or a completed access whatever its result or error. onDestroy stops the animation, unbinds the
 * stub view and unregisters the listener.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.animation.AnimatorSet
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.Ref
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator
import com.mellarel.security.mobileaccess.AccessResult
import com.mellarel.security.mobileaccess.AutomaticAccessListener
import com.mellarel.security.mobileaccess.MobileAccess
import com.mellarel.security.mobileaccess.Reader
import com.mellarel.security.mobileaccess.ReaderConnectionError

class NfcReturnToReaderActivity : AppCompatActivity(), AutomaticAccessListener {

    // handles on to animation tasks in progress
    private var mAnimatorSet = Ref<AnimatorSet?>(null)
    private var mStubView = Ref<View?>(null)

    // keeping a reference to the mobile access API
    private val mMobileAccess: MobileAccess = ServiceLocator.sharedLocator.mobileAccess

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nfc_return_to_reader)

        // kick off automatic access animation
        val topLevelView = findViewById<View>(android.R.id.content)
        HelpDetailsFragment.performAutoConnectAnimation(this, topLevelView, mAnimatorSet, mStubView)

        // register for automatic access events
        mMobileAccess.addAutomaticAccessListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        // stop and release animations
        mAnimatorSet.value?.let {
            it.cancel()
            it.removeAllListeners()
            mAnimatorSet.value = null
        }
        mStubView.value?.let {
            // Only a ViewGroup stub is unbound; any other view type is left as is.
            if (it is ViewGroup) HelpDetailsFragment.unbindDrawables(it)
        }

        // Pairs with the registration in onCreate, so the SDK no longer calls back into a
        // destroyed activity.
        mMobileAccess.removeAutomaticAccessListener(this)
        System.gc()
    }

    /**
     * Nothing to do: this screen is already the prompt to return to the reader.
     */
    override fun onReturnToReaderRequired(reader: Reader) {
    }

    override fun onReturnedToReader(reader: Reader) {
        // finishAndRemoveTask also drops the task from recents, not just this activity.
        finishAndRemoveTask()
    }

    override fun onAccessStarted(reader: Reader) {
    }

    override fun onAccessCompleted(reader: Reader, accessResult: AccessResult?, error: ReaderConnectionError?) {
        // Closes on any completion, whether accessResult or error is set.
        finishAndRemoveTask()
    }
}
