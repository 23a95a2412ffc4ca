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
     * The spacer shows under the last row of a section only, also when a holder is recycled.
     */
    fun setLastInSection(isLast: Boolean) {
        mSpacer.visibility = if (isLast) View.VISIBLE else View.GONE
    }
}
