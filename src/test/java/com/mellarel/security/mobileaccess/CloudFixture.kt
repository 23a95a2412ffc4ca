/*
 * Starts the cloud a test talks to and prepares the app so that cloud accepts it. The constructor
 * signs the app, grants notification posting and gives the cloud the app's facet id, all before
 * any registration. registerCredential then follows an invitation link through the main screen as
 * a user would and returns the new credential. Tests reach the SDK through the shared service
 * locator and must call stop when done.
 */
package com.mellarel.security.mobileaccess

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import cloud.CloudStandIn
import com.dorrotro.android.Screen
import com.dorrotro.android.Uaf
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator
import com.mellarel.security.commandcentrecardholderapp.ui.MainActivity
import com.mellarel.security.commandcentrecardholderapp.ui.RegistrationSplashActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.Instant

/**
 * The cloud stand-in for a test, with this app signed and its facet known to the cloud, and
 * credentials registered through the app as the user does.
 */
class CloudFixture(otherAuthority: Boolean = false) {
    val cloud: CloudStandIn = CloudStandIn.start(otherAuthority)
    /**
     * A getter, so every read goes through ServiceLocator.sharedLocator and sees the instance it
     * holds at that moment.
     */
    val mobileAccess: MobileAccess get() = ServiceLocator.sharedLocator.mobileAccess

    init {
        Uaf.signThisApp()
        // MainActivity would ask for it first
        shadowOf(Uaf.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        cloud.setAppFacetId(Uaf.facetIdOf(Uaf.app.packageName))
    }

    /**
     * Registers a credential from an invitation link tapped by the user (a deep link to
     * MainActivity), enrolling [pin]; gives the stored credential.
     */
    fun registerCredential(facilityName: String = "Head Office", facilityId: Int = 1, pin: String = "1234"): MobileCredential {
        // The ids known beforehand let the new credential be picked out at the end, even when
        // others already exist.
        val before = mobileAccess.mobileCredentials.map { it.id }
        // The invitation is valid for 600 seconds from now.
        val link = cloud.invitationUrl(cloud.createInvitation(facilityName, facilityId, false, Instant.now().plusSeconds(600)))
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link), Uaf.app, MainActivity::class.java)).setup()
        var main: Activity? = null
        Uaf.play(splash, Uaf.pin(pin, pin), { main = it }) { main != null }
        // MainActivity syncs the new credential's items, which signs in to the cloud first
        var synced = false
        // The callback only flags completion. Play then answers the sign-in's PIN prompt until it
        // arrives.
        mobileAccess.syncCredentialItemUpdates { synced = true }
        Uaf.play(Uaf.pin(pin)) { synced }
        // Fails unless exactly one credential is new.
        return mobileAccess.mobileCredentials.single { it.id !in before }
    }

    fun stop() = cloud.stop()

    companion object {
        /** The registration splash screen, which registers on its own. */
        val splash: Screen = { assertTrue(it.javaClass.simpleName, it is RegistrationSplashActivity) }

        /** Lets the main looper's clock run until [done] (animations, posted results). */
        fun until(done: () -> Boolean) {
            // The deadline is 30 000 ms of real time. Each pass runs 50 ms of looper time, then
            // sleeps 10 ms so work on other threads can post its result.
            val deadline = System.currentTimeMillis() + 30_000
            while (!done()) {
                assertTrue("timed out", System.currentTimeMillis() < deadline)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(10)
            }
        }
    }
}
