/*
 * Tests SettingsActivity's rows against the app's stored state, its logging and the SDK. A
 * credential written straight into the app database makes the NFC switch show as checked, and
 * switching it off saves the preference and sets the SDK's preferred connection to BLE. The
 * verbose logging switch sets the root logback logger to TRACE. Emailing the logs sends every log
 * file as FileProvider content URIs with read permission. Each test builds the activity, lays out
 * its list so the rows exist, and finds rows by their labels.
 */
package com.mellarel.security.mobileaccess

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.core.content.FileProvider
import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import com.mellarel.security.commandcentrecardholderapp.Application
import org.slf4j.LoggerFactory
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.mellarel.security.commandcentrecardholderapp.BehindCheckApplication
import com.mellarel.security.commandcentrecardholderapp.PhoneRunner
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator
import com.mellarel.security.commandcentrecardholderapp.Util
import com.mellarel.security.commandcentrecardholderapp.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(PhoneRunner::class)
@Config(application = BehindCheckApplication::class)
class SettingsActivityTest {
    /**
     * Read on each use, so it is always the application Robolectric set up for the current test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun switchingNfcPreferredIsSavedAndHandedToTheSdk() {
        // Declares NFC as a device feature so that the phone counts as NFC capable.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // Writes the credential directly into the app's SQLite file; use closes the handle before
        // the screen opens the database.
        SQLiteDatabase.openDatabase(File(Util.getDatabaseDirectory(context), "cc_cardholder_app_db.db").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("INSERT INTO MobileCredential(CredentialID, FacilityId, FacilityName, RegisteredDate, SecondFactor, Revoked, SessionUri) VALUES(?,?,?,?,?,?,?)",
                arrayOf(ByteArray(16) { i -> i.toByte() }, 7, "Head Office", 0L, 0, 0, "https://localhost/session"))
        }

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val list = settings.findViewById<RecyclerView>(R.id.settingsRecyclerView)
        // The list is measured and laid out so its rows exist as children.
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        val labels = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.setting_label).text.toString() }
        // The first three rows come in this order, so child 1 below is the NFC autoconnect row.
        assertEquals(listOf(R.string.credentials, R.string.use_nfc_autoconnect, R.string.use_bluetooth).map { settings.getString(it) }, labels.take(3))

        val nfcSwitch = list.getChildAt(1).findViewById<CompoundButton>(R.id.switch_row_switch)
        // It starts checked, so the click turns it off.
        assertTrue(nfcSwitch.isChecked)
        nfcSwitch.performClick()

        assertFalse(ServiceLocator.sharedLocator.preferences.isNfcAutoconnectEnabled)
        val state = (ServiceLocator.sharedLocator.mobileAccess as MobileAccessImpl).applicationState
        // The preferred type is read by reflection from a private field of the SDK's application
        // state.
        val preferred = state.javaClass.getDeclaredField("mPreferredConnectionType").apply { isAccessible = true }.get(state)
        assertEquals(ConnectionType.BLE, preferred)
    }

    @Test
    fun verboseLoggingSetsTheLogLevel() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val list = settings.findViewById<RecyclerView>(R.id.settingsRecyclerView)
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.setting_label).text == settings.getString(R.string.verbose_logging) }

        row.findViewById<CompoundButton>(R.id.switch_row_switch).performClick()

        assertTrue(ServiceLocator.sharedLocator.preferences.isVerboseLoggingEnabled)
        // The root logger is cast to logback's Logger so its level can be read.
        assertEquals(Level.TRACE, (LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME) as Logger).level)
    }

    @Test
    fun logFilesAreSharedThroughTheFileProvider() {
        val mail = ComponentName("com.example.mail", "com.example.mail.Compose")
        shadowOf(context.packageManager).addActivityIfNotPresent(mail)
        // An activity that accepts ACTION_SEND_MULTIPLE of message/rfc822 in the default category,
        // so the share intent resolves.
        shadowOf(context.packageManager).addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SEND_MULTIPLE, "message/rfc822").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        // FileProvider keeps its roots in a static cache, which Robolectric carries from test to test
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val list = settings.findViewById<RecyclerView>(R.id.settingsRecyclerView)
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.setting_label).text == settings.getString(R.string.email_log_files) }.performClick()

        val sent = shadowOf(settings).nextStartedActivity
        // The log files come as a parcelable list of URIs in EXTRA_STREAM.
        val uris = sent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        // There is one URI for each file in the log directory.
        assertEquals(Application.getLogFilesDir(context)!!.listFiles()!!.size, uris.size)
        for (uri in uris) {
            assertEquals("com.mellarel.security.commandcentrecardholderapp.FileProvider", uri.authority)
            // Each URI is queried through the content resolver; moveToFirst is true only when the
            // provider returns a row for it.
            context.contentResolver.query(uri, null, null, null, null)!!.use { assertTrue(it.moveToFirst()) }
        }
        // The flags are masked, so other flags on the intent do not affect the check.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, sent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
