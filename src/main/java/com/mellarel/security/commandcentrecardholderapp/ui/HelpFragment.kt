/*
 * Shows a help screen as a two-section list of tip rows and opens a tip's details when a row is
 * tapped. onCreateView builds a RecyclerViewTableAdapter and passes this fragment in as its
 * interface, and the adapter then calls back for counts, view holder registration, binding and
 * selection. Every callback reads the fixed mSections array, so its shape sets the list's layout.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.RecyclerViewTableAdapter

class HelpFragment : TabBarFragment(), RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface {
    override val nameId: Int = R.string.help

    /**
     * The first section holds five general tips and the second holds only SALTO. Look up a tip by
     * section index, then row index.
     */
    private val mSections: Array<ArrayList<TipType>> = arrayOf(
            arrayListOf(
                    TipType.AUTO_CONNECT,
                    TipType.MANUAL_CONNECT,
                    TipType.PIN_OR_FINGERPRINT,
                    TipType.BACKGROUND_ACCESS,
                    TipType.ACTIONS
            ),
            arrayListOf(
                    TipType.SALTO
            )
    )

    enum class TipType {
        AUTO_CONNECT, MANUAL_CONNECT, PIN_OR_FINGERPRINT, BACKGROUND_ACCESS, ACTIONS, SALTO;

        // The when covers every constant, so a new tip will not compile until it is given a string
        // resource.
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

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val contentView = inflater.inflate(R.layout.fragment_help_list, container, false)
        val helpRecyclerView = contentView.findViewById<RecyclerView>(R.id.help_recycler_view)
        // The adapter gets its section counts, row counts and bound rows from this fragment's
        // overrides below.
        helpRecyclerView.adapter = RecyclerViewTableAdapter(helpRecyclerView, this)
        return contentView
    }

    override fun registerViewHolders(recyclerView: RecyclerView, adapter: RecyclerViewTableAdapter) {
        // Both sections share one layout and holder class. Registration is by section index, so
        // PLAIN_TIPS and THIRD_PARTY_TIPS must match the order of mSections.
        adapter.registerViewHolderForSection(R.layout.viewholder_tips_item_row, TipsItemRowViewHolder::class.java, PLAIN_TIPS)
        adapter.registerViewHolderForSection(R.layout.viewholder_tips_item_row, TipsItemRowViewHolder::class.java, THIRD_PARTY_TIPS)
    }

    override fun bindViewHolderForRowAtIndexPath(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath) {
        (holder as TipsItemRowViewHolder).let {
            mSections[indexPath.section].let { section ->
                section[indexPath.row].let { tipType ->

                    val nameId = tipType.nameId
                    it.setTipName(getString(nameId))
                    // Only the final row of each section is marked. For example, the
                    // five-item first section marks row 4.
                    it.setLastInSection(indexPath.row == section.size - 1)
                }
            }
        }
    }

    override fun numberOfRowsInSection(recyclerView: RecyclerView, section: Int): Int {
        return mSections[section].size
    }

    override fun numberOfSectionsInRecyclerView(recyclerView: RecyclerView): Int {
        return mSections.size
    }

    override fun didSelectRowAtIndexPath(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath) {
        // For example, section 1, row 0 gives SALTO.
        val helpType = mSections[indexPath.section][indexPath.row]
        // If the host is not a MainActivity or the fragment is detached, the cast yields null and
        // the tap does nothing.
        val mainActivity: MainActivity? = activity as? MainActivity
        mainActivity?.showHelpDetails(helpType)
    }

    companion object {
        private const val PLAIN_TIPS = 0
        private const val THIRD_PARTY_TIPS = 1
    }
}
