/*
 * Caches the card container, image and status text views of one digital ID side when the holder is
 * built, so later binding reuses them without searching the view tree again.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentrecardholderapp.R

/**
 * View holder displaying one side of a digital ID
 */
class DigitalIdSideViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * If the inflated layout lacks any of these ids, the null lookup fails when assigned to these
     * non-null fields.
     */
    val constraintView : ConstraintLayout = view.findViewById(R.id.digital_id_card_constraint_view)
    val imageView : ImageView = view.findViewById(R.id.digital_id_image_view)
    val statusOverlay : TextView = view.findViewById(R.id.digital_id_status_overlay)
}
