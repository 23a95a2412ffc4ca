/*
 * Shows help tips as a two-section table, with the chosen tip's details laid over it. The table
 * adapter calls back into this activity for section and row counts, row binding and selection, all
 * read from the nested section lists. Selecting a row hands the tip type to one reused details
 * fragment and makes its container visible. The back callback hides the details again and resets
 * the title, and only finishes the activity when no details are shown.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.RecyclerViewTableAdapter

/**
 * Lists help tips and shows the details of the selected tip.
 */
class HelpActivity : CenterTitleActivity(), RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface {
    private val mHelpDetailsFragment = HelpDetailsFragment()
    /**
     * The outer index is the section and the inner index is the row. Binding and selection use the
     * adapter's indexes directly on these lists, so section 0 must match PLAIN_TIPS and section 1
     * must match THIRD_PARTY_TIPS.
     */
    private val mSections: Array<ArrayList<TipType>> =
        arrayOf(
            arrayListOf(
                // Plain tips
                TipType.AUTO_CONNECT,
                TipType.MANUAL_CONNECT,
                TipType.PIN_OR_FINGERPRINT,
                TipType.BACKGROUND_ACCESS,
                TipType.ACTIONS),
        arrayListOf(
                // Third-party
                TipType.SALTO
                )
        )

    /**
     * True only between a row selection and the next back press. It is not saved, so a recreated
     * activity starts with the details hidden.
     */
    private var mShowHelpDetails = false

    // While the details are shown, back hides them instead of finishing the activity.
    private val onBackPressedCallback: OnBackPressedCallback =
        object : OnBackPressedCallback(true /* enabled by default */) {
            override fun handleOnBackPressed() {
                if (mShowHelpDetails) {
                    mHelpFragmentContainer.visibility = View.INVISIBLE
                    setTitle(R.string.help)
                    mShowHelpDetails = false
                    return
                }
                finish()
            }
        }


    private lateinit var mHelpFragmentContainer : View


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_list)
        val recyclerView = findViewById<RecyclerView>(R.id.help_recycler_view)
        // This activity serves as the adapter's table interface, answering its counts, binding and
        // selection calls.
        recyclerView.adapter = RecyclerViewTableAdapter(recyclerView, this)
        // The details fragment is put in once (in place of one restored with a recreated activity)
        // and reused. Showing or hiding the details toggles the container's visibility instead of
        // replacing the fragment.
        supportFragmentManager.beginTransaction()
            .replace(R.id.help_fragment_container, mHelpDetailsFragment).commit()
        mHelpFragmentContainer  = findViewById(R.id.help_fragment_container)
        // Hidden at start so the list shows first, and back finishes the activity.
        mHelpFragmentContainer.visibility = View.INVISIBLE


        // Registered with this activity as its lifecycle owner, so the callback is only active
        // while the activity is started.
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }
    override fun registerViewHolders(
        recyclerView: RecyclerView,
        adapter: RecyclerViewTableAdapter,
    ) {
        // We are ignoring the recyclerView parameter as we already have the reference
        adapter.registerViewHolderForSection(
            R.layout.viewholder_tips_item_row,
            TipsItemRowViewHolder::class.java,
            PLAIN_TIPS
        )
        adapter.registerViewHolderForSection(
            R.layout.viewholder_tips_item_row,
            TipsItemRowViewHolder::class.java,
            THIRD_PARTY_TIPS
        )
    }

    override fun bindViewHolderForRowAtIndexPath(
        recyclerView: RecyclerView,
        holder: RecyclerView.ViewHolder,
        indexPath: RecyclerViewTableAdapter.IndexPath
    ) {
        // Both sections register TipsItemRowViewHolder, so this cast holds for every row.
        val tipsItemRowViewHolder = holder as TipsItemRowViewHolder
        val tipsNames = mSections[indexPath.section]
        val tipType = tipsNames[indexPath.row]
        tipsItemRowViewHolder.setTipName(getString(tipType.nameId))
        // Example: section 0 has five tips, so row 4 is last; section 1 has one tip, so its row 0
        // is also last.
        tipsItemRowViewHolder.setLastInSection(indexPath.row == tipsNames.size - 1)
    }

    override fun numberOfRowsInSection(recyclerView: RecyclerView, section: Int): Int {
        return mSections[section].size
    }

    override fun numberOfSectionsInRecyclerView(recyclerView: RecyclerView): Int {
        return mSections.size
    }

    override fun didSelectRowAtIndexPath(
        recyclerView: RecyclerView,
        holder: RecyclerView.ViewHolder,
        indexPath: RecyclerViewTableAdapter.IndexPath
    ) {
        val tipType = mSections[indexPath.section][indexPath.row]
        mHelpDetailsFragment.setType(tipType)
        mHelpFragmentContainer.visibility = View.VISIBLE
        // Set after showing the container so the next back press hides the details instead of
        // finishing.
        mShowHelpDetails = true
    }

    enum class TipType {
        AUTO_CONNECT,
        MANUAL_CONNECT,
        PIN_OR_FINGERPRINT,
        BACKGROUND_ACCESS,
        ACTIONS,
        SALTO;

        val nameId: Int
            get() = when (this) {
                AUTO_CONNECT -> R.string.auto_connect
                MANUAL_CONNECT -> R.string.manual_connect
                PIN_OR_FINGERPRINT -> R.string.pin_fingerprint
                BACKGROUND_ACCESS -> R.string.background_access
                ACTIONS -> R.string.actions_label
                SALTO -> R.string.salto
            }
    }

    companion object {
        private const val PLAIN_TIPS = 0
        private const val THIRD_PARTY_TIPS = 1
    }
}
