/*
 * Binds one shared-credential row's name. A null name shows as empty text, so a recycled row loses
 * its previous name.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentrecardholderapp.R

class SharedCredentialItemRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val mCredentialNameView: TextView = itemView.findViewById(R.id.credential_name_text_view)

    fun setSharedCredentialName(title: String?){
        mCredentialNameView.text = title ?: ""
    }
}
