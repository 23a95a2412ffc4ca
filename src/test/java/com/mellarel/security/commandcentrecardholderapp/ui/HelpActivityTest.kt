/*
 * Checks the help screen: recreating it keeps exactly one details fragment. The tips table adapter
 * reports a move across sections as one flat-position move, and it resets a recycled row's spacer.
 * JUnit makes a new instance for each test, so every test starts from a freshly built screen.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentrecardholderapp.BehindCheckApplication
import com.mellarel.security.commandcentrecardholderapp.PhoneRunner
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.RecyclerViewTableAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

@RunWith(PhoneRunner::class)
@Config(application = BehindCheckApplication::class)
class HelpActivityTest {
    private val help = Robolectric.buildActivity(HelpActivity::class.java).setup()

    @Test
    fun aRecreatedScreenShowsOneDetailsFragment() {
        help.recreate()

        // The check counts by type, so a fragment added again on top of the one restored after
        // recreate would fail it.
        assertEquals(1, help.get().supportFragmentManager.fragments.count { it is HelpDetailsFragment })
    }

    @Test
    fun aMovedTipLandsInItsSectionAndARecycledRowLosesTheSpacer() {
        val list = help.get().findViewById<RecyclerView>(R.id.help_recycler_view)
        @Suppress("UNCHECKED_CAST") val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val moves = ArrayList<Pair<Int, Int>>()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeMoved(from: Int, to: Int, count: Int) { moves.add(from to to) }
        })

        // the last plain tip, then the first third-party tip, after the five plain tips
        (adapter as RecyclerViewTableAdapter).moveItemAtIndexPath(RecyclerViewTableAdapter.IndexPath(4, 0), RecyclerViewTableAdapter.IndexPath(0, 1))
        // Section 0 holds five plain tips at flat positions 0 to 4, so row (0, 1) sits at flat
        // position 5. Moving (4, 0) there is reported as one move from 4 to 5.
        assertEquals(listOf(4 to 5), moves)

        // a holder of the last plain tip, recycled for the first
        val holder = adapter.createViewHolder(list, 0)
        adapter.bindViewHolder(holder, 4)
        // The holder is bound to position 4 first, which shows the spacer. Binding position 0
        // afterwards must hide that spacer again.
        adapter.bindViewHolder(holder, 0)
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.tips_spacer).visibility)
    }
}
