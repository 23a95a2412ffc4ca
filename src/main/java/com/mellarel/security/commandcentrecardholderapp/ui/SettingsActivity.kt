/*
 * Shows the app's settings screen as a sectioned table built from SettingsItem rows, some with
 * switches and some that open other screens. onResume rebuilds every section from the current
 * credentials, device states and Preferences, then tells RecyclerViewTableAdapter to redraw. The
 * adapter calls back through numberOfSectionsInRecyclerView, numberOfRowsInSection,
 * bindViewHolderForRowAtIndexPath and didSelectRowAtIndexPath, and each of these reads the shared
 * mSections list. Switch handlers write Preferences, push the change to MobileAccess or the
 * logger, and refresh the whole table so that dependent rows restyle. The private helpers email,
 * clear and test logs and notifications.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.CompoundButton
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import ch.qos.logback.classic.Level

import com.mellarel.security.commandcentrecardholderapp.Application
import com.mellarel.security.commandcentrecardholderapp.FirebaseNotificationService
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.RecyclerViewTableAdapter
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator
import com.mellarel.security.commandcentrecardholderapp.model.Preferences
import com.mellarel.security.commandcentrecardholderapp.model.localise
import com.mellarel.security.mobileaccess.MobileAccess
import com.mellarel.security.mobileaccess.MobileAccessState

import java.util.UUID

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SettingsActivity : CenterTitleActivity(), RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface {
    private lateinit var mTableAdapter: RecyclerViewTableAdapter

    /**
     * Outer list holds the sections in display order and each inner list holds that section's
     * rows, addressed by IndexPath section and row; it is empty until the first onResume.
     */
    private val mSections: ArrayList<ArrayList<SettingsItem>> = ArrayList()

    /**
     * Both services are fetched from the shared locator when the activity object is constructed,
     * before onCreate runs.
     */
    private val mMobileAccess: MobileAccess = ServiceLocator.sharedLocator.mobileAccess
    private val mPreferences: Preferences = ServiceLocator.sharedLocator.preferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.activity_settings)

        val recyclerView = this.findViewById<RecyclerView>(R.id.settingsRecyclerView)
        // The activity passes itself as the adapter's interface, so the adapter asks this class
        // for counts, bindings and taps.
        this.mTableAdapter = RecyclerViewTableAdapter(recyclerView, this)
        recyclerView.adapter = mTableAdapter
    }

    /**
     * Sections are rebuilt on every resume, so values changed in sub-screens show on return and
     * the credential-only sections appear or disappear as credentials change.
     */
    override fun onResume() {
        super.onResume()

        val hasMobileCredential = mMobileAccess.mobileCredentials.isNotEmpty()

        mSections.clear()

        if(hasMobileCredential) {
            mSections.add(arrayListOf(
                SettingsItem(resources.getString(R.string.credentials), { startActivity(Intent(this, CredentialsActivity::class.java)) }),
                SettingsItem(resources.getString(R.string.use_nfc_autoconnect), R.string.use_nfc_autoconnect)
            ))

            val bluetoothSettings = ArrayList<SettingsItem>()

            // The Bluetooth switch row is added only when MobileAccess does not report
            // NO_NFC_FEATURE.
            if (!mMobileAccess.mobileAccessStates.contains(MobileAccessState.NO_NFC_FEATURE)) {
                bluetoothSettings.add(SettingsItem(getString(R.string.use_bluetooth), R.string.use_bluetooth))
            }

            bluetoothSettings.addAll(arrayListOf(
                SettingsItem(resources.getString(R.string.connection_sensitivity), R.string.connection_sensitivity, { mPreferences.bluetoothConnectionSensitivity.localise(this) }, { startActivity(Intent(this, ConnectionSensitivityConfigurationActivity::class.java)) }),
                SettingsItem(resources.getString(R.string.background_access), R.string.background_access, { mPreferences.bluetoothScanMode.localise(this, true) }, { startActivity(Intent(this, BackgroundScanningConfigurationActivity::class.java)) })
            ))

            mSections.add(bluetoothSettings)

            mSections.add(arrayListOf(
                SettingsItem(resources.getString(R.string.reader_calibration), { startActivity(Intent(this, ReaderConfigurationActivity::class.java)) })
            ))
        }

        // Tag 0 and a null action leave this row unclickable; its value lambda supplies the
        // displayed text.
        mSections.add(arrayListOf(
            SettingsItem(resources.getString(R.string.app_version), 0, { "16.01.071" }, null)
        ))

        mSections.add(arrayListOf(
            SettingsItem(resources.getString(R.string.verbose_logging), R.string.verbose_logging),
            SettingsItem(resources.getString(R.string.clear_logs), R.string.clear_logs, null, ::clearLogs),
            SettingsItem(resources.getString(R.string.email_log_files), ::emailLogFiles),
            SettingsItem(resources.getString(R.string.test_notification_alerts), ::testLocalNotification)
        ))

        // Both pages load bundled asset files in WebViewActivity; request code 0 has no result
        // handler in this class.
        mSections.add(arrayListOf(
            SettingsItem(resources.getString(R.string.privacy_policy), { startActivityForResult(Intent(this, WebViewActivity::class.java).putExtra(WebViewActivity.EXTRA_URL, "file:///android_asset/privacy.html"), 0) }),
            SettingsItem(resources.getString(R.string.open_source_licenses), { startActivityForResult(Intent(this, WebViewActivity::class.java).putExtra(WebViewActivity.EXTRA_URL, "file:///android_asset/licences.html"), 0) })
        ))

        mTableAdapter.notifyDataSetChanged()
    }

    override fun numberOfSectionsInRecyclerView(recyclerView: RecyclerView): Int {
        return this.mSections.count()
    }

    override fun numberOfRowsInSection(recyclerView: RecyclerView, section: Int): Int {
        return this.mSections[section].count()
    }

    override fun registerViewHolders(recyclerView: RecyclerView, adapter: RecyclerViewTableAdapter) {
        // Registered for a fixed number of sections, since the sections are only built in onResume
        for (i in 0 until 6) {
            // With a credential, onResume builds six sections (credential, Bluetooth, calibration,
            // version, logging, web pages); without one it builds three, so indices 0 to 5 cover
            // both cases.
            adapter.registerViewHolderForSection(R.layout.viewholder_settings_item_row, SettingsItemRowViewHolder::class.java, i)
        }
    }

    override fun bindViewHolderForRowAtIndexPath(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath) {
        val settingsItem = this.mSections[indexPath.section][indexPath.row]
        val sectionList = this.mSections[indexPath.section]

        // Every row is reset to plain defaults first because RecyclerView reuses holders across
        // rows; the tag checks below then add switches or styling for special rows, and the change
        // action is cleared before the switch state is set.
        val settingsItemRowViewHolder : SettingsItemRowViewHolder = holder as SettingsItemRowViewHolder
        settingsItemRowViewHolder.setSettingName(settingsItem.name)
        settingsItemRowViewHolder.setSettingValue(settingsItem.value)
        settingsItemRowViewHolder.setSwitchChangeAction(null)
        settingsItemRowViewHolder.setSwitchVisible(false)
        settingsItemRowViewHolder.setSwitchOn(false)
        settingsItemRowViewHolder.setClickable(settingsItem.hasAction())
        // For a section of four rows, only row 3 (4 - 1) is marked last.
        settingsItemRowViewHolder.setLastInSection((indexPath.row == sectionList.count() - 1))

        // Switch rows are made unclickable so didSelectRowAtIndexPath ignores taps on them and
        // only the switch acts; toggling goes through setBluetoothEnabled, which refreshes the
        // table.
        if(settingsItem.tag == R.string.use_bluetooth) {
            settingsItemRowViewHolder.setSwitchVisible(true)
            settingsItemRowViewHolder.setClickable(false)
            settingsItemRowViewHolder.setSwitchOn(mPreferences.isBluetoothEnabledInApp)
            settingsItemRowViewHolder.setSwitchChangeAction({
                buttonView: CompoundButton, isChecked: Boolean -> setBluetoothEnabled(buttonView.isChecked)
            })
        }

        // These rows depend on in-app Bluetooth: when it is off they are dimmed to 0.25 opacity
        // and made unclickable, so their sub-screens cannot open; the refresh after each Bluetooth
        // toggle reapplies this.
        if(settingsItem.tag == R.string.connection_sensitivity || settingsItem.tag == R.string.background_access) {
            if(mPreferences.isBluetoothEnabledInApp) {
                settingsItemRowViewHolder.setClickable(true)
                settingsItemRowViewHolder.setTextOpacity(1.0f)
            } else {
                settingsItemRowViewHolder.setClickable(false)
                settingsItemRowViewHolder.setTextOpacity(0.25f)
            }
        }

        // The NFC switch is shown only when the device reports the NFC feature; otherwise the row
        // shows a text value and stays unclickable because its item has no action.
        if(settingsItem.tag == R.string.use_nfc_autoconnect) {
            val results = mMobileAccess.mobileAccessStates

            val hasNfcFeature = !results.contains(MobileAccessState.NO_NFC_FEATURE)

            if(hasNfcFeature) {
                settingsItemRowViewHolder.setSwitchVisible(true)
                settingsItemRowViewHolder.setClickable(false)
                settingsItemRowViewHolder.setSwitchOn(mPreferences.isNfcAutoconnectEnabled)
                // A toggle stores the preference, tells MobileAccess whether NFC is preferred,
                // then refreshes the table so the switch redraws from the stored value.
                settingsItemRowViewHolder.setSwitchChangeAction({
                    buttonView: CompoundButton, isChecked: Boolean ->
                    val checked = buttonView.isChecked
                    mPreferences.isNfcAutoconnectEnabled = checked
                    this.mMobileAccess.setIsNfcPreferred(checked)
                    mTableAdapter.notifyDataSetChanged()
                })
            } else {
                settingsItemRowViewHolder.setSettingValue(if(hasNfcFeature) getString(R.string.nfc_disabled) else getString(R.string.nfc_not_available))
            }
        }

        if (settingsItem.tag == R.string.verbose_logging) {
            settingsItemRowViewHolder.setSwitchVisible(true)
            settingsItemRowViewHolder.setClickable(false)
            settingsItemRowViewHolder.setSwitchOn(mPreferences.isVerboseLoggingEnabled)
            // The handler reads the switch's own checked state and passes it to
            // setVerboseLoggingEnabled, which stores it and changes the log level.
            settingsItemRowViewHolder.setSwitchChangeAction { buttonView: CompoundButton, isChecked: Boolean ->
                val checked = buttonView.isChecked
                setVerboseLoggingEnabled(checked)
            }
        }
    }

    /**
     * Taps run the item's action only if the holder was left clickable by the last bind, so switch
     * rows, dimmed Bluetooth rows and rows without actions do nothing.
     */
    override fun didSelectRowAtIndexPath(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath) {
        val settingsItem = this.mSections[indexPath.section][indexPath.row]
        val rowViewHolder = holder as SettingsItemRowViewHolder

        if(rowViewHolder.isClickable()) {
            settingsItem.runActionIfSet()
        }
    }

    /**
     * Collects every file in the log directory as a content URI and offers them to an email app in
     * one share intent.
     */
    private fun emailLogFiles() {

        val uris = ArrayList<Uri>()

        try {
            val logFilesDirectory = Application.getLogFilesDir(this)
            // A missing log directory or any exception while building URIs ends the method without
            // starting the intent; a null file listing leaves the list empty and the intent is
            // still sent.
            if(logFilesDirectory == null) {
                LOG.error("Can't email log files; Application.getLogFileDir returned null")
                return
            }

            val logFiles = logFilesDirectory.listFiles()
            if (logFiles != null) {
                for (logFile in logFiles) {
                    // URIs go through FileProvider with this authority so other apps receive
                    // content URIs rather than raw file paths.
                    uris.add(FileProvider.getUriForFile(this, "com.mellarel.security.commandcentrecardholderapp.FileProvider", logFile))
                }
            }
        } catch (exception: Exception) {
            LOG.error("Failed to get log files dues to: ", exception)
            return
        }

        val sendIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        sendIntent.type = "message/rfc822"
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_log_subject))
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        // The read grant lets the receiving app open the content URIs; assigning flags replaces
        // any flags set earlier.
        sendIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        // When no app can handle the intent, this only logs at debug level and shows the user
        // nothing.
        if (sendIntent.resolveActivity(applicationContext.packageManager) != null) {
            startActivity(sendIntent)
        }else{
            LOG.debug("Email is not available on this device")
        }
    }

    /**
     * After the user accepts the explanation dialog, posts a high-priority notification on the
     * broadcast channel using the default sound, vibration and lights.
     */
    private fun testLocalNotification() {
        AlertDialog.Builder(this)
            .setMessage(R.string.test_notification_pre_message)
            .setPositiveButton(R.string.ok) { _, _ ->
                val testNotificationBuilder = NotificationCompat.Builder(this, FirebaseNotificationService.BROADCAST_NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification_small)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setContentTitle(getString(R.string.test_notification_title))
                    .setAutoCancel(true)
                    .setGroup(UUID.randomUUID().toString())
                    .setContentText(getString(R.string.test_notification_message))

                (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.notify(1, testNotificationBuilder.build())
            }
            .show()
    }

    /**
     * Asks for confirmation, then turns verbose logging off, deletes each file in the log
     * directory and asks the application to restart logging.
     */
    private fun clearLogs() {
        AlertDialog.Builder(this)
            .setMessage(R.string.clear_logs_confirm)
            .setPositiveButton(R.string.confirm) { _, _ ->
                setVerboseLoggingEnabled(false)
                // Any exception during deletion or restart shows the failure toast and is logged;
                // cancel just dismisses the dialog.
                try {
                    val logFilesDirectory = Application.getLogFilesDir(this)
                    if (logFilesDirectory == null) {
                        Toast.makeText(this, resources.getString(R.string.clear_logs_failure), Toast.LENGTH_LONG).show()
                        LOG.error("Can't clear log files; Application.getLogFileDir returned null")
                    } else {
                        val logFiles = logFilesDirectory.listFiles()
                        if (logFiles != null) {
                            for (logFile in logFiles) {
                                logFile.delete()
                            }
                        }
                        (ServiceLocator.sharedLocator.application).restartLogging()
                        Toast.makeText(this, resources.getString(R.string.clear_logs_success), Toast.LENGTH_LONG).show()
                    }
                } catch (exception: Exception) {
                    Toast.makeText(this, resources.getString(R.string.clear_logs_failure), Toast.LENGTH_LONG).show()
                    LOG.error("Failed to clear log files dues to: ", exception)
                }
            }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .show()
    }

    /**
     * The in-app Bluetooth change is handed to AccessFragment's helper with the shared preferences
     * and MobileAccess, then the table is refreshed so the dependent rows restyle.
     */
    private fun setBluetoothEnabled(isEnabled: Boolean) {
        AccessFragment.setBluetoothEnabledInApp(isEnabled, mPreferences, ServiceLocator.sharedLocator.mobileAccess)
        mTableAdapter.notifyDataSetChanged()
    }

    /**
     * Stores the setting, switches the application's logback logger between TRACE and INFO, and
     * refreshes the table so the switch matches.
     */
    private fun setVerboseLoggingEnabled(isEnabled: Boolean) {
        mPreferences.isVerboseLoggingEnabled = isEnabled

        // This is the application's logger, not the activity's own LOG from the companion object.
        val logger = (application as Application).LOG
        logger.level = if (isEnabled) Level.TRACE else Level.INFO

        mTableAdapter.notifyDataSetChanged()
    }

    /**
     * One table row: tag is the string resource id that marks rows with special binding (0 for
     * plain rows), the value generator supplies optional right-hand text, and the action runs when
     * a clickable row is tapped.
     */
    private class SettingsItem(val name: String, val tag: Int, private val mValueGenerator: (() -> String)?, private val mAction: (() -> Unit)?) {
        constructor(name: String, tag: Int) : this(name, tag, null, null)
        constructor(name: String, action: (() -> Unit)?) : this(name, 0, null, action)

        /**
         * Computed on every read, so each bind shows the current preference value; with no
         * generator it is empty text.
         */
        val value: String
            get() = mValueGenerator?.invoke() ?: ""

        /**
         * Returns null when no action is set, otherwise runs the action.
         */
        fun runActionIfSet(): Unit? {
            return mAction?.invoke()
        }

        fun hasAction(): Boolean {
            return mAction != null
        }
    }

    companion object {
        /**
         * Used for this activity's error and debug messages about log files and email.
         */
        private val LOG: Logger = LoggerFactory.getLogger(SettingsActivity::class.java)
    }
}
