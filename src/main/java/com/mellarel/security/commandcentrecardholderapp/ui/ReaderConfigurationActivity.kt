/*
 * Shows the Bluetooth readers currently advertising for any facility the user holds a credential
 * for, with each reader's RSSI and a trimmed average of its path loss. onCreate turns scanning on,
 * registers the activity as an SDK state listener, turns automatic access off and starts a
 * one-second sweeper; onDestroy undoes each of these. onStateChanged opens or drops the
 * advertisement subscription and picks one feedback message. Advertisements flow into
 * onAdvertisementReceived, which inserts or updates entries in mReaders. The table adapter reads
 * mReaders through the interface callbacks, so every change to that list is mirrored to the
 * adapter at the same index.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.mellarel.security.commandcentrecardholderapp.AndroidMainThreadScheduler
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.RecyclerViewTableAdapter
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator
import com.mellarel.security.commandcentrecardholderapp.model.Preferences
import com.mellarel.security.mobileaccess.BluetoothAdvertisement
import com.mellarel.security.mobileaccess.BluetoothAdvertisementListener
import com.mellarel.security.mobileaccess.BluetoothAdvertisementScanner
import com.mellarel.security.mobileaccess.BluetoothScanMode
import com.mellarel.security.mobileaccess.FatalError
import com.mellarel.security.mobileaccess.MobileAccess
import com.mellarel.security.mobileaccess.MobileAccessState
import com.mellarel.security.mobileaccess.SdkStateListener

import java.util.Locale
import java.util.concurrent.TimeUnit

import rx.Observable
import rx.Subscription
import rx.subscriptions.Subscriptions

/**
 * Lists the nearby Bluetooth readers of the user's facilities with their RSSI and averaged path loss.
 */
class ReaderConfigurationActivity : CenterTitleActivity(), RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface, SdkStateListener
{
    companion object {
        /**
         * Kept in the companion object, so the warning dialog appears only once per process, even
         * when the activity is created again.
         */
        internal var sWarningShown = false

        /**
         * Wraps the scanner callback in an Observable. Each subscription starts its own
         * low-latency background scan, which unsubscribing stops, and scan errors end the stream
         * through onError.
         */
        private fun toBluetoothAdvertisementObservable(scanner: BluetoothAdvertisementScanner): Observable<BluetoothAdvertisement> {
            // The stop hook is attached before scan is called, so unsubscribing at any later point
            // reaches scanner.stop().
            return Observable.unsafeCreate { subscriber ->
                subscriber.add(Subscriptions.create { scanner.stop() })
                scanner.scan(BluetoothScanMode.BACKGROUND_LOW_LATENCY, object : BluetoothAdvertisementListener {
                    override fun onBluetoothAdvertisement(data: BluetoothAdvertisement) {
                        subscriber.onNext(data)
                    }

                    override fun onBluetoothAdvertisementError(error: Throwable) {
                        // In RxJava 1, onError ends the stream and leaves the subscription
                        // unsubscribed, and onStateChanged checks for that state.
                        subscriber.onError(error)
                    }
                })
            }
        }

        /**
         * Time after which a reader that hasn't been seen again is removed from the list.
         */
        const val EXPIRE_UI_INTERVAL_MS = 5000L
        /**
         * Minimum time between ui updates of a reader.
         */
        const val UPDATE_UI_INTERVAL_MS = 200L


        /**
         * Request codes passed to requestPermissions by the feedback buttons in showUserMessage.
         */
        const val PERMISSION_REQUEST_COARSE_LOCATION = 1
        const val PERMISSION_REQUEST_FINE_LOCATION = 2
        const val PERMISSION_REQUEST_BLUETOOTH_CONNECT = 4
    }

    private val mServiceLocator = ServiceLocator.sharedLocator
    private val mPreferences: Preferences = mServiceLocator.preferences
    private val mMobileAccess: MobileAccess = mServiceLocator.mobileAccess
    // Data source for the single table section: index i here is row i in section 0. Inserts,
    // removals and sorts must each be followed by the matching adapter notification.
    private val mReaders = ArrayList<ReaderConfigurationItem>()
    // Both lateinit views are assigned in setupUi and replaced whenever it runs again, while
    // mReaders keeps its entries.
    private lateinit var mTableAdapter: RecyclerViewTableAdapter
    private lateinit var mRecyclerView: RecyclerView
    // Non-null once configureSweeperTimer has run; cleared in onDestroy.
    private var mSweeperSubscription: Subscription? = null
    // Null, or a subscription that a scan error has already ended, lets onStateChanged start a new
    // scan.
    private var mBluetoothAdvertisementsSubscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // setup ui
        setupUi()

        // The flag is set before the dialog is built, so a later onCreate skips the dialog even if
        // the user never dismissed it.
        if (!sWarningShown) {
            sWarningShown = true

            AlertDialog.Builder(this)
                    .setTitle(R.string.reader_configuration_warning_title)
                    .setMessage(R.string.reader_configuration_warning_message)
                    .setPositiveButton(android.R.string.ok) { di, i -> di.dismiss() }
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
        }

        // begin the scan
        mMobileAccess.setScanning(true)
        // Scanning subscriptions and feedback messages are driven only from onStateChanged.
        mMobileAccess.addSdkStateListener(this)

        // disable automatic connect while the scans going
        mMobileAccess.setAutomaticAccessEnabled(false)

        // setup the UI sweeper
        // we need to clean up old readers from the list (>x length of time has elapsed since last update)
        configureSweeperTimer()
    }

    override fun onStop()
    {
        super.onStop()

        // Finishing on stop means leaving the screen always reaches onDestroy, which re-enables
        // automatic access and restores the stored scanning setting.
        finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration)
    {
        super.onConfigurationChanged(newConfig)

        // Re-inflating builds a new adapter over the same mReaders, so the listed readers survive
        // the change.
        setupUi()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_reader_configuration, menu)
        return true
    }

    private fun setupUi()
    {
        // Replaces the whole view hierarchy, so any feedback views that were shown are discarded
        // with it.
        setContentView(R.layout.activity_reader_configuration)

        // Setup the list of readers
        mRecyclerView = findViewById(R.id.readerConfigurationRecyclerView)
        mTableAdapter = RecyclerViewTableAdapter(mRecyclerView, this)
        mRecyclerView.adapter = mTableAdapter
    }

    override fun onDestroy()
    {
        super.onDestroy()

        // enable auto connect
        mMobileAccess.setAutomaticAccessEnabled(true)

        // stop the sweeper timer
        mSweeperSubscription?.unsubscribe()
        mSweeperSubscription = null

        // kill the advertisements subscriptions
        mBluetoothAdvertisementsSubscription?.unsubscribe()
        mBluetoothAdvertisementsSubscription = null

        // no longer listing for sdk state changes
        mMobileAccess.removeSdkStateListener(this)

        // go back to whatever the sdk was setup to do.
        val scanning = mPreferences.shouldBeScanning
        // Scanning returns to the saved preference rather than simply being turned off, because
        // this screen forced it on in onCreate.
        mMobileAccess.setScanning(scanning)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        var id = item.itemId

        when {
            //noinspection SimplifiableIfStatement
            id == R.id.action_sort -> {
                // Sorts ascending. Readers with fewer than three samples report -1 and move to the
                // top. Readers found later are still inserted at index 0.
                mReaders.sortBy { it.averagedPathLoss }
                // A full refresh is needed because every row may have changed position.
                mTableAdapter.notifyDataSetChanged()
                return true
            }
            id == android.R.id.home -> {
                onBackPressedDispatcher.onBackPressed()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    override fun didSelectRowAtIndexPath(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath)
    {
        // Row indices map straight into mReaders because there is only one section.
        val item = mReaders[indexPath.row]

        // %.0f rounds the thresholds: an auto-connect value of 72.6 is shown as "73".
        val s = String.format(Locale.getDefault(), "%s\nAutoConnect: %.0f\nManualConnect: %.0f", item.readerName, item.lastAutoPL, item.lastManualPL)

        Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    }

    override fun numberOfSectionsInRecyclerView(recyclerView: RecyclerView): Int
    {
        return 1
    }

    override fun numberOfRowsInSection(recyclerView: RecyclerView, section: Int): Int
    {
        return mReaders.size
    }

    override fun registerViewHolders(recyclerView: RecyclerView, adapter: RecyclerViewTableAdapter)
    {
        // Section 0 is the only section, so every row uses this layout and holder class.
        adapter.registerViewHolderForSection(R.layout.viewholder_reader_configuration_row, ReaderConfigurationRowViewHolder::class.java, 0)
    }

    override fun bindViewHolderForRowAtIndexPath(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath)
    {
        // The cast holds because section 0 registered only this holder class.
        val viewHolder = holder as ReaderConfigurationRowViewHolder
        val item = mReaders[indexPath.row]

        viewHolder.update(item.readerName, item.averagedPathLoss, item.rssi)
    }


    // region ui feedback messages

    private fun showUserMessage(@StringRes stringResource: Int)
    {
        // The view work runs on the main looper 100 ms after the call, so it always happens after
        // the hideUserMessage that onStateChanged has just run.
        Handler(Looper.getMainLooper()).postDelayed({
            // Firstly, hide the list of readers.
            mRecyclerView.visibility = View.GONE

            val feedbackLayout = findViewById<RelativeLayout>(R.id.readerConfigurationFeedbackLayout)

            // Remove all views from the container layout.
            feedbackLayout.removeAllViews()

            // Create a layout to hold the text view and the button.
            val layout = RelativeLayout(this)
            val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
            layout.layoutParams = layoutParams

            // Create the text view and add it to the new layout.
            val textView = TextView(this)
            // The id lets the button below be placed under the text with the BELOW rule.
            textView.id = R.id.feedbackTextView
            textView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
            textView.text = getString(stringResource)
            // getDimension already returns pixels, so the size is applied in PX units to avoid
            // scaling it twice.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_medium_dp))
            layout.addView(textView)

            // Sometimes, attach a button.
            var clickListener: View.OnClickListener? = null

            // At most one of these four checks matches. The not-supported and no-credentials
            // messages get no listener, so they show text only.
            if (stringResource == R.string.feedback_no_bluetooth_enabled) {
                clickListener = View.OnClickListener {
                    // On API 31 and later, the click throws instead of requesting enablement when
                    // BLUETOOTH_CONNECT is missing. onStateChanged ranks the nearby-devices
                    // permission message above the disabled message, so this message appears only
                    // when that permission error is absent.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        throw FatalError("should never happen")
                    }
                    val bluetoothIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    startActivity(bluetoothIntent)
                }
            }

            if (stringResource == R.string.feedback_no_location_enabled) {
                clickListener = View.OnClickListener {
                    val locationIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    startActivity(locationIntent)
                }
            }

            if (stringResource == R.string.feedback_no_location_permissions) {
                clickListener = View.OnClickListener {
                    // Q and later ask for fine location. M through P ask for coarse location.
                    // Below M there are no runtime permissions, so nothing is requested.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        requestPermissions(arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_REQUEST_FINE_LOCATION)
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(arrayOf<String>(Manifest.permission.ACCESS_COARSE_LOCATION), PERMISSION_REQUEST_COARSE_LOCATION)
                    }
                }
            }

            if (stringResource == R.string.feedback_no_nearby_devices_permissions) {
                clickListener = View.OnClickListener {
                    // Both nearby-device permissions are asked for in one request under a single
                    // code.
                    requestPermissions(arrayOf<String>(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN), PERMISSION_REQUEST_BLUETOOTH_CONNECT)
                }
            }

            // The button is built only when one of the checks above chose a listener.
            if (clickListener != null) {
                val button = Button(this)
                button.id = R.id.feedbackButton
                val buttonLayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                buttonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
                buttonLayoutParams.addRule(RelativeLayout.BELOW, R.id.feedbackTextView)
                button.layoutParams = buttonLayoutParams
                // The padding is in raw pixels, not dp.
                button.setPadding(0, 4, 0, 0)
                button.text = getString(R.string.feedback_button_enable)
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_medium))
                button.setTextColor(ContextCompat.getColor(applicationContext, R.color.color_primary))
                button.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.trans))
                button.setOnClickListener(clickListener)
                layout.addView(button)
            }

            feedbackLayout.addView(layout)
            feedbackLayout.visibility = View.VISIBLE
        }, 100)
    }

    // Restores the list view and empties the feedback container. Each view is changed only if it
    // is not already in the target state.
    private fun hideUserMessage()
    {
        val feedbackLayout = findViewById<RelativeLayout>(R.id.readerConfigurationFeedbackLayout)
        if (feedbackLayout.visibility == View.VISIBLE) {
            feedbackLayout.removeAllViews()
            feedbackLayout.visibility = View.GONE
        }

        if (mRecyclerView.visibility == View.GONE) {
            mRecyclerView.visibility = View.VISIBLE
        }
    }

    // Feedback messages are checked in a fixed priority order, and only the first match is shown.
    // For example, if both location services and Bluetooth are disabled, only the location message
    // appears.
    override fun onStateChanged(isScanning: Boolean, states: Collection<MobileAccessState>) {
        // reset everything ui related.
        hideUserMessage()

        // hideUserMessage has already run. If a live subscription already exists, the early return
        // skips the message checks below, so no feedback is shown for that state change. One
        // that a scan error ended is replaced.
        if (states.isBleScanningAvailable()) {
            // start scanning
            if (mBluetoothAdvertisementsSubscription?.isUnsubscribed == false) {
                return
            }

            // get all unique facilities based on the credentials
            val facilitySet = HashSet<Int>()
            // Duplicate facility ids collapse in the set. The filter captures the set, so
            // credentials added later are ignored until a new subscription is created.
            for (credential in mMobileAccess.mobileCredentials) {
                facilitySet.add(credential.facilityId)
            }

            // Each new subscription gets its own scanner, which is stopped through the unsubscribe
            // hook.
            val scanner = mMobileAccess.newBluetoothAdvertisementScanner()

            // Advertisements without reader parameters yield a null facility id, which the set
            // never contains, so they are dropped. The error handler does nothing, but the ended
            // subscription is replaced on the next state change.
            mBluetoothAdvertisementsSubscription = ReaderConfigurationActivity.toBluetoothAdvertisementObservable(scanner)
                    .filter {it -> facilitySet.contains(it.bluetoothReaderParameters?.facilityId) }
                    .subscribe(
                            { advertisement -> onAdvertisementReceived(advertisement) },
                            { error -> }
                    )

        } else {
            // Unsubscribing triggers scanner.stop() through the hook added in
            // toBluetoothAdvertisementObservable.
            mBluetoothAdvertisementsSubscription?.unsubscribe()
            mBluetoothAdvertisementsSubscription = null
        }

        // check if the device doesn't operate correctly.
        if (states.contains(MobileAccessState.ERROR_NO_BLE_FEATURE) || states.contains(MobileAccessState.ERROR_UNSUPPORTED_OS_VERSION)) {
            // device not supported
            showUserMessage(R.string.feedback_device_not_supported)
        } else if (states.contains(MobileAccessState.BLE_ERROR_LOCATION_SERVICE_DISABLED)) {
            showUserMessage(R.string.feedback_no_location_enabled)
        } else if (states.contains(MobileAccessState.BLE_ERROR_NO_LOCATION_PERMISSION)) {
            showUserMessage(R.string.feedback_no_location_permissions)
        } else if (states.contains(MobileAccessState.BLE_ERROR_NO_BLUETOOTH_SCAN_PERMISSION) || states.contains(MobileAccessState.BLE_ERROR_NO_BLUETOOTH_CONNECT_PERMISSION)) {
            showUserMessage(R.string.feedback_no_nearby_devices_permissions)
        } else if (states.contains(MobileAccessState.BLE_ERROR_DISABLED)) {
            showUserMessage(R.string.feedback_no_bluetooth_enabled)
        } else if (states.contains(MobileAccessState.ERROR_NO_CREDENTIALS)) {
            showUserMessage(R.string.feedback_no_credentials)
        }
    }

    // endregion


    // region management of the ui

    private fun configureSweeperTimer()
    {
        // Guards against starting a second interval.
        if (mSweeperSubscription != null) {
            return
        }

        // this handles cleaning up the older readers that may have not been seen in the field anymore.
        mSweeperSubscription = Observable.interval(1L, TimeUnit.SECONDS, AndroidMainThreadScheduler.instance()).subscribe {
            // Ticks run on the main-thread scheduler once a second. A reader is removed when its
            // lastUpdateTime, which only changes on accepted UI updates, is more than 5000 ms old.
            // For example, at 12000 a reader last updated at 6500 is 5500 ms old and is removed.
            val currentTime = System.currentTimeMillis()

            var i = 0
            while (i < mReaders.size) {
                val item = mReaders[i]

                // if the item hasn't been updated within the time out, remove it.
                if (currentTime - item.lastUpdateTime > EXPIRE_UI_INTERVAL_MS) {
                    // remove the ui element
                    mTableAdapter.removeItemAtIndexPath(RecyclerViewTableAdapter.IndexPath(i, 0))

                    // remove the reader item
                    mReaders.removeAt(i)

                    // continue
                    i--
                }

                // After a removal, i was decremented, so this increment revisits the same index,
                // which now holds the next reader. For example, removing at 2 shifts the old index
                // 3 into 2, and 2 is checked next.
                i++
            }
        }
    }

    private fun onAdvertisementReceived(advertisement: BluetoothAdvertisement)
    {
        val now = System.currentTimeMillis()

        // A linear search by peripheral id, so each reader appears only once in the list.
        val index = findTableIndexForPeripheralId(advertisement.peripheral.id)

        // A new reader starts with one path-loss sample and lastUpdateTime set to now. Missing
        // reader parameters become 0.0 thresholds. Inserting at 0 shifts every existing row down
        // by one.
        if (index == null) {
            // doesn't exist, is brand new
            val item = ReaderConfigurationItem(
                    advertisement.peripheral.id,
                    advertisement.deviceName,
                    advertisement.pathLoss,
                    advertisement.bluetoothReaderParameters?.autoConnectPathLoss ?: 0.0,
                    advertisement.bluetoothReaderParameters?.manualConnectPathLoss ?: 0.0,
                    advertisement.rssi,
                    now
            )

            // add to the top
            mReaders.add(0, item)

            //  update the ui
            mTableAdapter.notifyItemInserted(0)

        } else {
            // get the existing item
            val item = mReaders[index]

            // update fields
            item.add(
                    advertisement.pathLoss,
                    advertisement.rssi,
                    advertisement.bluetoothReaderParameters?.autoConnectPathLoss ?: 0.0,
                    advertisement.bluetoothReaderParameters?.manualConnectPathLoss ?: 0.0)

            // check that we allow ui update again
            if (now - item.lastUpdateTime < UPDATE_UI_INTERVAL_MS) {
                // The sample is already stored, so the average still counts throttled
                // advertisements. For example, with a last update at 1000, an advertisement at
                // 1150 returns here, and one at 1210 refreshes the row.
                return
            }
            // This timestamp is both the throttle clock and the sweeper's expiry clock. The holder
            // lookup returns null for rows that are not bound, and those rows get current values
            // later through bindViewHolderForRowAtIndexPath. The row shows the latest advertised
            // name, while the item keeps the name from the first advertisement.
            item.lastUpdateTime = now

            // ui has permission to update again
            // get the reference to the view holder based on the datasource index
            val viewHolder = mTableAdapter.viewholderAtIndexPath(RecyclerViewTableAdapter.IndexPath(index, 0)) as ReaderConfigurationRowViewHolder?
            if (viewHolder != null) {
                // update the ui elements
                viewHolder.update(advertisement.deviceName, item.averagedPathLoss, advertisement.rssi)
            }
        }
    }

    // Returns the first matching index, or null when the peripheral is not listed.
    private fun findTableIndexForPeripheralId(peripheralId: String): Int?
    {
        val size = mReaders.size
        for (i in 0 until size) {
            if (mReaders[i].peripheralId == peripheralId) {
                return i
            }
        }

        return null
    }

    // endregion

    internal class ReaderConfigurationItem(internal val peripheralId: String, internal val readerName: String, value: Double, lastAutoPL: Double, lastManualPL: Double, rssi: Int, internal var lastUpdateTime: Long)
    {
        /**
         * Holds the last ten path-loss samples in a ring buffer.
         */
        private val bufferSize = 10
        private val mBuffer = DoubleArray(bufferSize)
        /**
         * Slot 0 is filled in init, so writing starts at 1 and the count starts at 1.
         */
        private var mBufferPos = 1
        private var mBufferSize = 1

        internal var rssi = rssi
            private set

        internal var lastAutoPL = lastAutoPL
            private set

        internal var lastManualPL = lastManualPL
            private set

        /**
         * A trimmed mean that drops one lowest and one highest sample. Samples 70, 80, 90 and 75
         * give (315 − 70 − 90) / 2 = 77.5. With fewer than three samples it returns -1, which the
         * view holder shows as "--".
         */
        val averagedPathLoss: Double
            get() {
                // if less than 3 samples, return -1
                if (mBufferSize < 3) {
                    return -1.0
                }

                // find the sum of the hits
                var lowest = Double.MAX_VALUE
                // The negative of MAX_VALUE is the most negative Double. Double.MIN_VALUE is the
                // smallest positive value, so it would be the wrong starting point here.
                var highest = -Double.MAX_VALUE

                var sum = 0.0

                // Slots fill in order before the buffer wraps, so the first mBufferSize slots are
                // exactly the stored samples.
                for (i in 0 until mBufferSize) {
                    val value = mBuffer[i]
                    sum += value

                    if (value < lowest) {
                        lowest = value
                    }
                    if (value > highest) {
                        highest = value
                    }
                }

                // average without the lowest and the highest sample
                return (sum - lowest - highest) / (mBufferSize - 2)
            }

        init {
            mBuffer[0] = value
        }

        /**
         * Replaces RSSI and both thresholds with the newest values and appends the path loss as a
         * sample.
         */
        fun add(value: Double, rssi: Int, lastAutoPL: Double, lastManualPL: Double)
        {
            // update meta items
            this.rssi = rssi
            this.lastAutoPL = lastAutoPL
            this.lastManualPL = lastManualPL

            // perform insert
            mBuffer[mBufferPos++] = value

            // The count stops at ten. After that, each write overwrites the oldest sample.
            if (mBufferSize < bufferSize) {
                mBufferSize++
            }

            // ensure not to blow out the buffer.
            if (mBufferPos >= bufferSize) {
                // Wraps the write position. After nine adds it reaches 10 and resets to 0, so the
                // tenth add overwrites the initial sample.
                mBufferPos = 0
            }
        }
    }

    class ReaderConfigurationRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        /**
         * The three text views are looked up once, when the holder is created.
         */
        private val mTopTextView: TextView = itemView.findViewById(R.id.topTextView)
        private val mReaderNameTextView: TextView = itemView.findViewById(R.id.readerNameTextView)
        private val mBottomTextView: TextView = itemView.findViewById(R.id.bottomTextView)

        fun update(readerName: String, pathLoss: Double?, rssi: Int)
        {
            // A null, zero or negative path loss, including the -1 reported before three samples
            // exist, hides both RSSI and path loss behind "--". The name is always shown.
            if (pathLoss != null && pathLoss > 0.0) {
                mTopTextView.text = String.format(Locale.getDefault(), "%d", rssi)
                mBottomTextView.text = String.format(Locale.getDefault(), "%.0f", pathLoss)
            } else {
                mTopTextView.text = "--"
                mBottomTextView.text = "--"
            }

            mReaderNameTextView.text = readerName
        }
    }
}
