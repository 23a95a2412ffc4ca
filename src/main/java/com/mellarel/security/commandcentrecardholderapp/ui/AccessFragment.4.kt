package com.mellarel.security.commandcentrecardholderapp.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentrecardholderapp.FatalError
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.RecyclerViewTableAdapter
import com.mellarel.security.commandcentrecardholderapp.Util
import com.mellarel.security.mobileaccess.AutomaticAccessListener
import com.mellarel.security.mobileaccess.Reader
import com.mellarel.security.mobileaccess.ReaderAttributes
import com.mellarel.security.mobileaccess.ReaderUpdateListener
import com.mellarel.security.mobileaccess.SaltoAccessListener
import com.mellarel.security.mobileaccess.SaltoUpdateListener
import com.mellarel.security.mobileaccess.SdkFeatureStateListener
import com.mellarel.security.mobileaccess.SdkStateListener

class AccessFragment :
    TabBarFragment(),
    RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface,
    SdkStateListener,
    ReaderUpdateListener,
    AutomaticAccessListener,
    SaltoUpdateListener,
    SaltoAccessListener,
    SdkFeatureStateListener {

    lateinit var mActivity : MainActivity

    private val mPreferences = mServiceLocator.preferences

    private lateinit var mRecyclerView : RecyclerView
    private lateinit var mTableAdapter : RecyclerViewTableAdapter

    private val mDisplayedReaders = ArrayList<ReaderAttributes>()

    private lateinit var mLogicalState : LogicalState
    @Suppress("MemberVisibilityCanBePrivate")
    data class LogicalState(
        val locationPermissionState : LocationPermission,
        val locationServicesState : LocationServicesState,
        val bluetoothPermissionState: BluetoothPermission,
        val bluetoothState : BluetoothState,
        val nfcStatus : NfcStatus,
        /** should we be scanning for readers
            this is actually a "want" rather than the value on the ServiceLocator - there's a one-tick delay. Suppose there's a
            number of things that need to be in the right place for scanning to be on (CC details, permissions, etc),
            and scanning needs to be turned off if any of those become invalid. While intermediate states will all eventually
            reach a steady state, there might be a temporary state where we think we should be scanning but we're not allowed to.
            In that case, make sure not to turn scanning back on again when things change. */
        val shouldBeScanning : Boolean,
        /** the set of readers (ID AND version) that was used to last update our displayed set. Used to ensure
         *  no thrash.
         *  Version only changes when the set of readers changes. If the user is disconnecting, we don't
         *  want the stuff below to react until the SDK notifies us that the disconnect has completed. */
        val displayedReadersVersion : Long,
        val logFragmentIndex : Int,
    ) {
        fun isValid(mLogicalState: LogicalState) : Boolean {
            return locationPermissionState == LocationPermission.GRANTED
                    && (locationServicesState == LocationServicesState.OFF || bluetoothState == BluetoothState.OFF || locationServicesState == LocationServicesState.ON)
                    && bluetoothState != BluetoothState.OFF_UNAVAILABLE
                    && bluetoothPermissionState == BluetoothPermission.GRANTED
                    && (nfcStatus.isAccessible() || bluetoothState == BluetoothState.ON || !(shouldBeScanning))
        }
    }
    /**
     * The previous state is read before it is replaced, so mLogicalState must already be
     * initialised before the first call. Starting or stopping the SDK happens only on a change of
     * shouldBeScanning, never on every call.
     */
    private fun setLogicalState(newState: LogicalState) {
        Util.verifyMainThread()
        var n = newState
        addLogLines(listOf(LogEntry("Access", "Set logical state: $n")))
        // An invalid state is still stored, but with scanning forced off. A "want" to scan
        // therefore never survives a state where scanning isn't allowed, and isn't silently
        // resumed later.
        if (!n.isValid(n))
            n = n.copy(shouldBeScanning = false)

        log("AccessFragment.setLogicalState(): $n")
        // Captured before the assignment below; the start and stop decisions compare against it.
        val wasScanning = mLogicalState.shouldBeScanning
        val displayedReadersVersionChanged = (mLogicalState.displayedReadersVersion != n.displayedReadersVersion)
        mLogicalState = n
        // Pruning and animation cancelling run only when the reader set changed, which avoids
        // thrash when other fields change.
        if (displayedReadersVersionChanged) {
            if (mLogicalState.shouldBeScanning) {
                if (wasScanning) {
                    // if we were scanning, remove any readers we're no longer within bluetooth range of
                    // If we weren't scanning, then we'll get entries for all the readers we're in range of.
                    val readers = ArrayList(mServiceLocator.readers).sortedBy { it.name }
                    for (reader in mDisplayedReaders) {
                        if (!readers.contains(reader)) {
                            removeBluetoothDevice(mLogicalState, reader)
                        }
                    }
                }
            } else {
                cancelAllAnimations()
            }
        }
        if (mLogicalState.shouldBeScanning) {
            if (!wasScanning) {
                // we've just started scanning!
                mServiceLocator.sdk.openInBackground()
            }
        } else {
            if (wasScanning) {
                // we've just stopped scanning!
                mServiceLocator.sdk.disengage()
            }
        }
    }

    private fun addBluetoothDevice(state: LogicalState, reader : ReaderAttributes) {
        Util.verifyMainThread()
        // An NFC-discovered reader replaces any displayed reader with the same name
        var rowsAreUnbound = false
        if (reader.isNfcDiscovery) {
            var i = 0
            while (i < mDisplayedReaders.size) {
                val displayedReader = mDisplayedReaders[i]
                if (displayedReader.name == reader.name) {
                    rowsAreUnbound = true
                    mDisplayedReaders.removeAt(i)
                    // Step back after removeAt so the element that shifted into slot i is checked
                    // too. For names [A, B, B] with B discovered, index 1 is removed, i goes
                    // 1→0→1, and the second B is caught.
                    i--
                }
                i++
            }
        }

        for (displayedReader in mDisplayedReaders) {
            if (displayedReader.name == reader.name) {
                if (rowsAreUnbound) {
                    setLogicalState(state.copy(displayedReadersVersion = state.displayedReadersVersion + 1))
                }
                return
            }
        }

        mDisplayedReaders.add(reader)
        // Taken after add, so this is always the last row of section 1.
        val position = mDisplayedReaders.indexOf(reader)

        // now bump the version
        setLogicalState(state.copy(displayedReadersVersion = state.displayedReadersVersion + 1))
        // Section 1 holds reader rows and section 0 holds permission rows; see
        // registerViewHolders.
        mTableAdapter.insertItemAtIndexPath(RecyclerViewTableAdapter.IndexPath(position, 1))
    }

    private fun addOrUpdateBluetoothDevice(state: LogicalState, handle : ReaderAttributes) {
        Util.verifyMainThread()
        if (!mDisplayedReaders.isEmpty()) {
            for (i in 0 until mDisplayedReaders.size) {
                val item = mDisplayedReaders[i]
                // Rows are matched by id here, whereas addBluetoothDevice matches by name.
                if (item.id == handle.id) {
                    // a reader just changed its properties
                    // 1. Update the underlying data
                    mDisplayedReaders[i] = handle
                    // 2. Update the reader name and reader distance view (if the cell is currently on)
                    val layoutManager = mRecyclerView.layoutManager as GridLayoutManager
                    val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    // Off-screen rows have no view. The data is already replaced and will be bound
                    // when the row scrolls in.
                    if (i < firstVisibleItem || i > lastVisibleItem) {
                        // Our view isn't visible, so there is no view to update
                        setLogicalState(state.copy(displayedReadersVersion = state.displayedReadersVersion + 1))
                        return
                    }
                    // the cell is on, update the title and proximity text to reflect any new data for this, existing, reader
                    val viewToUpdate = layoutManager.getChildAt(i - firstVisibleItem)
                    if (viewToUpdate != null) {
                        val vh = mRecyclerView.getChildViewHolder(viewToUpdate)
                        if (vh is ReaderRowViewHolder) {
                            vh.readerName = handle.name
                            vh.readerDistance = handle.readerDistance
                        }
                    }
                    setLogicalState(state.copy(displayedReadersVersion = state.displayedReadersVersion + 1))
                    return
                }
            }
        }
        // Reached only when no displayed reader has this id, including when the list is empty.
        addBluetoothDevice(state, handle)
    }

    private fun removeBluetoothDevice(state: LogicalState, reader : Reader) {
        Util.verifyMainThread()
        // find the displayed row for this reader by id
        var index = -1
        for (i in 0 until mDisplayedReaders.size) {
            if (mDisplayedReaders[i].id == reader.id) {
                index = i
                break
            }
        }
        // A reader that was never displayed is ignored, and no version bump happens.
        if (index == -1) // if we removed a device we didn't care about
            return
        val cell = mRecyclerView.getChildAt(index)
        val viewHolder = if (cell != null) mRecyclerView.getChildViewHolder(cell) else null
        if (viewHolder is ReaderRowViewHolder)
            // The animation is cancelled while the row's view still exists, before the row is
            // removed.
            viewHolder.cancelAnimation()

        mDisplayedReaders.removeAt(index)
        setLogicalState(state.copy(displayedReadersVersion = state.displayedReadersVersion + 1))
        mTableAdapter.removeItemAtIndexPath(RecyclerViewTableAdapter.IndexPath(index, 1))
    }

    private fun cancelAllAnimations() {
        for (i in 0 until mDisplayedReaders.size) {
            // There may be fewer child views than rows, so the loop stops at the first missing
            // child.
            val itemView = mRecyclerView.getChildAt(i) ?: break
            if (mRecyclerView.getChildViewHolder(itemView) is ReaderRowViewHolder) {
                val vh = mRecyclerView.getChildViewHolder(itemView) as ReaderRowViewHolder
                vh.cancelAnimation()
            }
        }
    }

//
// ** Permissions **
//

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        // Handle the result of a permissions dialog
        val results = permissions.asSequence().zip(grantResults.asSequence()).toMap()
        // Request codes: 1 is coarse location, 2 is location (coarse and precise from S), 3 is
        // background location (Q and later), and 4 is Bluetooth (S and later).
        when (requestCode) {
            1 -> {
                if (results[Manifest.permission.ACCESS_COARSE_LOCATION] == PackageManager.PERMISSION_GRANTED) {
                    if (mLogicalState.shouldBeScanning) {
                        setLogicalState(mLogicalState.copy(shouldBeScanning = false))
                        // Scanning is turned off and then on again, so setLogicalState disengages
                        // and reopens the SDK with the newly granted permission. This happens only
                        // if scanning was already wanted.
                        setLogicalState(mLogicalState.copy(shouldBeScanning = true))
                    }
                    return
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    mUiHelper.showSimpleAlert(getString(R.string.location_denied_rejected_title), getString(R.string.location_denied_rejected_text))
                } else {
                    // denied, don't show rationale
                    mPreferences.setLocationPermissionRefused(true)
                    // The permission rows are re-bound so they reflect the refusal just recorded.
                    mTableAdapter.notifyDataSetChanged()
                }
            }
            2 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val haveLocationPermission = results[Manifest.permission.ACCESS_COARSE_LOCATION] == PackageManager.PERMISSION_GRANTED
                    val havePreciseLocationPermission = results[Manifest.permission.ACCESS_FINE_LOCATION] == PackageManager.PERMISSION_GRANTED
                    if (haveLocationPermission && havePreciseLocationPermission) {
                        if (mLogicalState.shouldBeScanning) {
                            setLogicalState(mLogicalState.copy(shouldBeScanning = false))
                            setLogicalState(mLogicalState.copy(shouldBeScanning = true))
                        }
                        return
                    }
                    // explain only if every missing permission may still be asked for again
                    if ((haveLocationPermission || ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION))
                        && (havePreciseLocationPermission || ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_FINE_LOCATION))) {
                        mUiHelper.showSimpleAlert(getString(R.string.precise_location_denied_rejected_title), getString(R.string.precise_location_denied_rejected_text))
                    } else {
                        mPreferences.setLocationPermissionRefused(true)
                        mTableAdapter.notifyDataSetChanged()
                    }
                } else {
                    if (results[Manifest.permission.ACCESS_FINE_LOCATION] == PackageManager.PERMISSION_GRANTED) {
                        if (mLogicalState.shouldBeScanning) {
                            setLogicalState(mLogicalState.copy(shouldBeScanning = false))
                            setLogicalState(mLogicalState.copy(shouldBeScanning = true))
                        }
                        return
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        mUiHelper.showSimpleAlert(getString(R.string.location_denied_rejected_title), getString(R.string.location_denied_rejected_text))
                    } else {
                        // denied, don't show rationale
                        mPreferences.setLocationPermissionRefused(true)
                        mTableAdapter.notifyDataSetChanged()
                    }
                }
            }
            4 -> {
                Util.assert_(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                // Either Bluetooth permission being granted is enough to restart scanning.
                val haveSDKScanPermission = results[Manifest.permission.BLUETOOTH_CONNECT] == PackageManager.PERMISSION_GRANTED || results[Manifest.permission.BLUETOOTH_SCAN] == PackageManager.PERMISSION_GRANTED
                if (haveSDKScanPermission) {
                    if (mLogicalState.shouldBeScanning) {
                        setLogicalState(mLogicalState.copy(shouldBeScanning = false))
                        setLogicalState(mLogicalState.copy(shouldBeScanning = true))
                    }
                    return
                }
                // The scan refusal is recorded independently of the connect refusal below.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.BLUETOOTH_SCAN)) {
                    mPreferences.setBluetoothScanPermissionRefused(true)
                }
                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.BLUETOOTH_CONNECT)) {
                    mUiHelper.showSimpleAlert(getString(R.string.bluetooth_connect_denied_rejected_title), getString(R.string.bluetooth_connect_denied_rejected_text))
                } else {
                    mPreferences.setBluetoothConnectPermissionRefused(true)
                    mTableAdapter.notifyDataSetChanged()
                }
            }
            3 -> {
                Util.assert_(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                if (results[Manifest.permission.ACCESS_BACKGROUND_LOCATION] == PackageManager.PERMISSION_GRANTED) {
                    if (mLogicalState.shouldBeScanning) {
                        setLogicalState(mLogicalState.copy(shouldBeScanning = false))
                        setLogicalState(mLogicalState.copy(shouldBeScanning = true))
                    }
                    return
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    // The alert text depends on whether the device is NFC capable.
                    val deniedStringRes = if (mLogicalState.nfcStatus.isCapable())
                        R.string.location_always_denied_explanation_have_nfc_text
                    else
                        R.string.location_always_denied_explanation_no_nfc_text
                    mUiHelper.showSimpleAlert(getString(R.string.location_denied_rejected_title), getString(deniedStringRes))
                } else {
                    // denied, don't show rationale
                    mPreferences.setLocationPermissionRefused(true)
                    mTableAdapter.notifyDataSetChanged()
                }
            }
            else -> {
                // An unknown request code is treated as fatal rather than ignored.
                throw FatalError("Unhandled onRequestPermissionsResult")
            }
        }
    }

// RecyclerViewTableAdapterInterface
    override fun registerViewHolders(recyclerView: RecyclerView, adapter: RecyclerViewTableAdapter) {
        // Section numbers must match the IndexPath sections used for inserts and removals: reader
        // rows are 1, permission rows are 0.
        adapter.registerViewHolderForSection(
            R.layout.viewholder_reader_row,
            ::ReaderRowViewHolder,
            1
        )
        adapter.registerViewHolderForSection(
            R.layout.viewholder_image_button_row,
            ::PermissionsRowViewHolder,
            0
        )
    }

}
