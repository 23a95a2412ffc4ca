package com.mellarel.security.commandcentrecardholderapp.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentrecardholderapp.R

class TipsItemRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val mTipTextView: TextView = itemView.findViewById(R.id.tips_title)
    private val mSpacer: View = itemView.findViewById(R.id.tips_spacer)

    /**
     * Null shows as empty text.
     */
    fun setTipName(title: String?){
        mTipTextView.text = title ?: ""
    }

    /**
     * The spacer's visibility is set only here, and only to visible.
     */
    fun setLastInSection() {
        mSpacer.visibility = View.VISIBLE
    }
}
