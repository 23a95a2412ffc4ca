/*
 * Flattens a sectioned data source into RecyclerView positions and creates view types on demand.
 * getItemViewType maps a position to an IndexPath, asks the source for that row's metadata, and
 * registers the metadata's key in mViewTypes the first time the key is seen. onCreateViewHolder
 * uses that index to find the create function, and onBindViewHolder asks the source again for
 * bind. Clicks arrive through RecyclerViewItemClickSupport and go back to the source as an
 * IndexPath.
 */
package com.mellarel.security.commandcentrecardholderapp

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A table adapter whose data source describes each row's view holder with a [ViewHolderMetadata].
 * Sections are laid out one after another in section order as flat adapter positions. Rows with
 * the same metadata key share a view type.
 */
class RecyclerViewTableAdapter2(
    private val mRecyclerView: RecyclerView,
    private val mSource: RecyclerViewTableAdapterInterface
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), RecyclerViewItemClickSupport.OnItemClickListener {

    interface RecyclerViewTableAdapterInterface {
        fun numberOfSections(): Int

        fun numberOfRowsInSection(section: Int): Int

        fun viewHolderForRowAtIndexPath(indexPath: IndexPath): ViewHolderMetadata<*>

        fun didSelectRowAtIndexPath(holder: RecyclerView.ViewHolder, indexPath: IndexPath)
    }

    /**
     * @property key Rows with the same key share a view type, so their holders are recycled
     * between them.
     * @property create Creates a holder for the given parent.
     * @property bind Binds the row to a holder made by [create].
     */
    class ViewHolderMetadata<VH : RecyclerView.ViewHolder>(
        val key: String,
        val create: (parent: ViewGroup) -> VH,
        val bind: (recyclerView: RecyclerView, holder: VH, indexPath: IndexPath) -> Unit
    )

    /**
     * The view type is the index of a key in this list.
     */
    private val mViewTypes = mutableListOf<ViewHolderMetadata<*>>()

    init {
        /**
         * Replaces any layout manager already set with a one-column grid, then registers this
         * adapter for row clicks.
         */
        mRecyclerView.layoutManager = GridLayoutManager(mRecyclerView.context, 1)
        RecyclerViewItemClickSupport.addTo(mRecyclerView).setOnItemClickListener(this)
    }

    override fun getItemCount(): Int {
        var total = 0
        for (section in 0 until mSource.numberOfSections()) {
            total += mSource.numberOfRowsInSection(section)
        }
        return total
    }

    override fun getItemViewType(position: Int): Int {
        val metadata = mSource.viewHolderForRowAtIndexPath(indexPathFromPosition(position))
        // Lookup is by key, so the first metadata seen for a key keeps supplying create for every
        // later row with that key.
        val viewType = mViewTypes.indexOfFirst { it.key == metadata.key }
        if (viewType >= 0) {
            return viewType
        }
        mViewTypes.add(metadata)
        return mViewTypes.size - 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is an index that getItemViewType returned, so it is within mViewTypes.
        return mViewTypes[viewType].create(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val indexPath = indexPathFromPosition(position)
        // The cast is unchecked: the source must return metadata whose bind accepts the holder
        // created for this row's key.
        @Suppress("UNCHECKED_CAST")
        val metadata = mSource.viewHolderForRowAtIndexPath(indexPath) as ViewHolderMetadata<RecyclerView.ViewHolder>
        metadata.bind(mRecyclerView, holder, indexPath)
    }

    override fun onItemClicked(recyclerView: RecyclerView, position: Int, v: View) {
        // Clicks on a row without a valid adapter position are ignored.
        if (position < 0) {
            return
        }
        mSource.didSelectRowAtIndexPath(recyclerView.getChildViewHolder(v), indexPathFromPosition(position))
    }

    private fun indexPathFromPosition(position: Int): IndexPath {
        // Walks the sections in order, keeping the first flat position of each. With row counts 2
        // and 3, position 3 is not below 2 but is below 2 + 3, so it becomes IndexPath(1, 1).
        var start = 0
        for (section in 0 until mSource.numberOfSections()) {
            val rows = mSource.numberOfRowsInSection(section)
            if (position < start + rows) {
                return IndexPath(position - start, section)
            }
            start += rows
        }
        // Reached when no section's range holds the position, for example a position equal to
        // getItemCount().
        throw FatalError("indexPathFromPosition can't find a section for position $position")
    }
}
