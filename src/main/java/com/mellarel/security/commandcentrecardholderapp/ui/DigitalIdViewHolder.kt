package com.mellarel.security.commandcentrecardholderapp.ui

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.mobileaccess.DigitalId
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/**
 * View holder used to display a [DigitalId]
 * in a viewer which slides between the front and rear credentials.
 */
class DigitalIdViewHolder(view : View, context: Context, isFullscreen: Boolean = false) : RecyclerView.ViewHolder(view) {

    private val mViewPager: ViewPager2 = view.findViewById(R.id.digital_id_pager)
    private val mTabLayout: TabLayout = view.findViewById(R.id.digital_id_pager_tabs)
    private val mDigitalIdAdapter: DigitalIdSideAdapter =
        DigitalIdSideAdapter(context, isFullscreen)

    /**
     * The constructor sets up the ViewPager so it shows both a front and rear card
     *
     * @param view The item view holding the pager and its tabs
     * @param context The context used to create the adapter and read the card dimensions
     * @param isFullscreen Indicates if the digital ID is being shown full screen or not
     */
    init {
        // The adapter must be set before the mediator is attached, because TabLayoutMediator
        // throws if the pager has no adapter yet.
        mViewPager.adapter = mDigitalIdAdapter

        // The mediator creates one tab per page. The empty configuration leaves the tabs without
        // text, so they act only as page indicators.
        val tabLayoutMediator =
            TabLayoutMediator(mTabLayout, mViewPager) { _, _ -> }
        tabLayoutMediator.attach()

        // When not in fullscreen mode, neighbouring pages are shifted so they peek in beside the current card.
        if (!isFullscreen) {
            val cardWidth = context.resources.getDimensionPixelOffset(R.dimen.digital_id_margin)
            val cardOffset = context.resources.getDimensionPixelOffset(R.dimen.digital_id_offset)

            // Position is the page's offset in pages from the current one. With a width of 40px
            // and an offset of 10px, the page at position 1 moves by -(20 + 40) * 1 = -60px, which
            // pulls it back beside the current card.
            mViewPager.setPageTransformer { page, position ->
                page.translationX = -(2 * cardOffset + cardWidth) * (position)
            }

            // This keeps the neighbouring page laid out, so its shifted edge is visible before any
            // scroll happens.
            mViewPager.offscreenPageLimit = 1
        }
    }

    /**
     * Set the digital ID for display within the ViewPager
     *
     * @param digitalId Digital ID containing information to display
     * @param displayedSide The initially displayed side of the digital ID (0 = front, 1 = rear)
     */
    fun setDigitalId(digitalId: DigitalId, displayedSide: Int = 0) {
        mDigitalIdAdapter.digitalId = digitalId
        // The holder can be rebound to a different ID, so the pager is told to rebind its pages.
        mDigitalIdAdapter.notifyDataSetChanged()

        // This is set after the adapter is notified, so the pager sees the new page count.
        mViewPager.currentItem = displayedSide
        // When there is no rear side there is only one page, so the indicators are hidden.
        mTabLayout.visibility = if (digitalId.rearSide == null) { View.GONE } else { View.VISIBLE }
    }
}
