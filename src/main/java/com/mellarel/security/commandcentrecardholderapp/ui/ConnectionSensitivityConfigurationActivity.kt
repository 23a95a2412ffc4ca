/*
 * Shows the Bluetooth connection sensitivities as a one-section table of three rows, with the
 * sensitivity stored in preferences shown as checked. RecyclerViewTableAdapter drives the table
 * through the interface methods below: it asks for the section and row counts, binds each row from
 * mSensitivityTypeList, and reports taps to didSelectRowAtIndexPath. A tap goes to
 * changeConnectionSensitivity, which checks only that row and writes the new sensitivity both to
 * preferences and to the MobileAccess SDK. mSensitivityTypeList is the state shared by binding and
 * selection, and a row's index is its position in that list.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.RecyclerViewTableAdapter
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator
import com.mellarel.security.commandcentrecardholderapp.model.Preferences
import com.mellarel.security.commandcentrecardholderapp.model.localise
import com.mellarel.security.mobileaccess.BluetoothConnectionSensitivity
import com.mellarel.security.mobileaccess.MobileAccess

/**
 *
 * Provides the ability to change the Bluetooth connection sensitivity.
 *
 */
class ConnectionSensitivityConfigurationActivity : CenterTitleActivity(), RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface {

    private lateinit var mTableAdapter: RecyclerViewTableAdapter

    private val mPreferences: Preferences = ServiceLocator.sharedLocator.preferences
    private val mMobileAccessSdk: MobileAccess = ServiceLocator.sharedLocator.mobileAccess
    /**
     * Filled once in onCreate in the order NORMAL, LOW, VERY_LOW, which is also the row order.
     */
    private val mSensitivityTypeList = ArrayList<ConnectionSensitivityType>()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_connection_sensitivity_config)

        val recycler = findViewById(R.id.sensitivity_recycler_view) as RecyclerView
        mTableAdapter = RecyclerViewTableAdapter(recycler, this)
        recycler.adapter = mTableAdapter

        // The stored value decides which entry starts checked; for example, a stored LOW checks
        // only row 1.
        val sensitivity = mPreferences.bluetoothConnectionSensitivity

        mSensitivityTypeList.add(ConnectionSensitivityType(BluetoothConnectionSensitivity.NORMAL, sensitivity == BluetoothConnectionSensitivity.NORMAL))
        mSensitivityTypeList.add(ConnectionSensitivityType(BluetoothConnectionSensitivity.LOW, sensitivity == BluetoothConnectionSensitivity.LOW))
        mSensitivityTypeList.add(ConnectionSensitivityType(BluetoothConnectionSensitivity.VERY_LOW, sensitivity == BluetoothConnectionSensitivity.VERY_LOW))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId

        if (id == android.R.id.home) {

            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Visits every row so that the selected row ends up checked and all other rows unchecked.
     * Selecting row 2, for example, checks VERY_LOW, unchecks rows 0 and 1, and applies VERY_LOW.
     */
    private fun changeConnectionSensitivity(selectedPosition: Int) {

        for (i in 0 until mSensitivityTypeList.size) {

            if (i == selectedPosition) {

                mSensitivityTypeList.get(i).isChecked = true
                val sensitivity = mSensitivityTypeList.get(i).sensitivity

                // Writes to both places, so the saved choice and the SDK's live setting stay the
                // same.
                mPreferences.bluetoothConnectionSensitivity = sensitivity
                mMobileAccessSdk.bluetoothConnectionSensitivity = sensitivity
            }
            else {

                mSensitivityTypeList.get(i).isChecked = false
            }

            // Every row is refreshed, not just the selected one, because the previously checked
            // row must redraw as unchecked.
            mTableAdapter.notifyItemChanged(i)
        }
    }

    //region RecyclerViewTableAdapterInterface Implementation

    override fun registerViewHolders(recyclerView: RecyclerView, adapter: RecyclerViewTableAdapter) {

        // Only section 0 is registered, which matches the single section returned by
        // numberOfSectionsInRecyclerView.
        adapter.registerViewHolderForSection(R.layout.viewholder_checkbox_row, ConnectionSensitivityRowViewHolder::class.java, 0)
    }

    override fun bindViewHolderForRowAtIndexPath(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath) {

        (holder as ConnectionSensitivityRowViewHolder).setChecked(mSensitivityTypeList[indexPath.row].isChecked)
        holder.setSensitivityName(mSensitivityTypeList[indexPath.row].getName(this))
    }

    override fun numberOfRowsInSection(recyclerView: RecyclerView, section: Int): Int {

        // The section argument is ignored because there is only one section.
        return mSensitivityTypeList.size
    }

    override fun didSelectRowAtIndexPath(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath) {

        changeConnectionSensitivity(indexPath.row)
    }

    override fun numberOfSectionsInRecyclerView(recyclerView: RecyclerView): Int {

        return 1
    }

    //endregion RecyclerViewTableAdapterInterface Implementation

    class ConnectionSensitivityType(sensitivity: BluetoothConnectionSensitivity, checked: Boolean) {

        /**
         * The sensitivity never changes after construction, while isChecked is flipped by
         * changeConnectionSensitivity and read when a row is bound.
         */
        val sensitivity: BluetoothConnectionSensitivity
        var isChecked: Boolean

        init {

            this.sensitivity = sensitivity
            isChecked = checked
        }

        fun getName(context: Context): String {

            return sensitivity.localise(context)
        }
    }
}
