/*
 * Lists the mobile credentials from the shared mobile access service in a one-section table.
 * Tapping a row opens that credential's details, and the add button opens manual registration.
 * onCreate links the recycler view to a RecyclerViewTableAdapter whose callbacks are implemented
 * here. onResume replaces the cached list and tells the adapter what changed. The callbacks then
 * read rows from that cached list, so the list and the adapter notifications must change together.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.RecyclerViewTableAdapter
import com.mellarel.security.commandcentrecardholderapp.ServiceLocator
import com.mellarel.security.mobileaccess.MobileAccess
import com.mellarel.security.mobileaccess.MobileCredential
import com.google.android.material.floatingactionbutton.FloatingActionButton

class CredentialsActivity : CenterTitleActivity(), RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface {

    private val mMobileAccess : MobileAccess = ServiceLocator.sharedLocator.mobileAccess
    private lateinit var mRecyclerView : RecyclerView
    private lateinit var mRegisterNewButton : FloatingActionButton
    private lateinit var mTableAdapter : RecyclerViewTableAdapter
    /**
     * The rows shown in the table, indexed by the adapter callbacks. It is empty until the first
     * onResume and is only replaced there, next to the matching notifications.
     */
    private var mDisplayedCredentials : List<MobileCredential> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credentials)

        // Credentials table:
        mRecyclerView = findViewById<View>(R.id.credentialsRecyclerView) as RecyclerView
        mTableAdapter = RecyclerViewTableAdapter(mRecyclerView, this)
        mRecyclerView.setAdapter(mTableAdapter)

        // Register button:
        mRegisterNewButton = findViewById(R.id.floatingActionButtonAdd)
        mRegisterNewButton.setOnClickListener { view -> onNewRegistrationButtonClicked(view) }
    }

    override fun onResume() {
        super.onResume()

        // Reload the displayed credentials from the mobile access service.
        if (!mDisplayedCredentials.isEmpty()) {
            // The removal is reported with the old list's size before the list is swapped, so the
            // adapter's counts stay consistent. For example, 3 old rows are removed, then 2 new
            // rows are inserted.
            mTableAdapter.notifyItemRangeRemoved(0, mDisplayedCredentials.size)
        }
        // The result is copied into a new ArrayList, so the rows stay fixed between one
        // notification and the next.
        mDisplayedCredentials = ArrayList(mMobileAccess.getMobileCredentials())
        mTableAdapter.notifyItemRangeInserted(0, mDisplayedCredentials.size)
    }

    //this is the back button
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the action bar's up arrow; it goes through the back dispatcher, so
        // it acts like a system back press.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressedDispatcher.onBackPressed();
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onNewRegistrationButtonClicked(view: View) {
        val i: Intent = Intent(this, ManualRegistrationActivity::class.java);
        startActivity(i);
    }

    /// RecyclerViewTableAdapterInterface methods

    override fun registerViewHolders(recyclerView: RecyclerView, adapter: RecyclerViewTableAdapter) {
        // Section 0 is the only section, since numberOfSectionsInRecyclerView returns 1; its rows
        // use this layout with RegistrationRowViewHolder.
        adapter.registerViewHolderForSection(R.layout.viewholder_registration_row,
            RegistrationRowViewHolder::class.java, 0)
    }

    override fun bindViewHolderForRowAtIndexPath(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        indexPath: RecyclerViewTableAdapter.IndexPath) {

        // The section is ignored and the row indexes straight into the cached list. An empty
        // facility name falls back to the default string resource.
        val credential = mDisplayedCredentials[indexPath.row]
        (viewHolder as RegistrationRowViewHolder).setRowDetails(
            credential.facilityName.ifEmpty { getString(R.string.default_facility_name) },
            credential.isRevoked
        )
    }

    override fun numberOfSectionsInRecyclerView(recyclerView: RecyclerView): Int {
        return 1;
    }

    override fun numberOfRowsInSection(recyclerView: RecyclerView, section: Int): Int {
        return mDisplayedCredentials.size;
    }

    override fun didSelectRowAtIndexPath(
        recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath) {

        val credential = mDisplayedCredentials[indexPath.row]
        val i = Intent(this, CredentialDetailsActivity::class.java)
        // Only the credential's id is passed, under the details activity's own extra key.
        i.putExtra(CredentialDetailsActivity.EXTRA_MOBILE_CREDENTIAL_ID, credential.getId())
        startActivity(i)
    }
}
