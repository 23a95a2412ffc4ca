/*
 * Holds one row of the sensitivity table, showing the sensitivity's name and marking the checked
 * row by showing or hiding its inner selector image.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentrecardholderapp.R

class ConnectionSensitivityRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val mInnerSelectorImageView: ImageView = itemView.findViewById(R.id.inner_selector_image_view)
    private val mSensitivityNameTextView: TextView = itemView.findViewById(R.id.connection_sensitivity_label)

    fun setChecked(checked: Boolean) {

        if (checked) {

            mInnerSelectorImageView.visibility = View.VISIBLE
        }
        else {

            // INVISIBLE keeps the image's space in the layout, so the row does not shift when its
            // checked state changes.
            mInnerSelectorImageView.visibility = View.INVISIBLE
        }
    }

    fun setSensitivityName(name: String) {

        mSensitivityNameTextView.text = name
    }
}
