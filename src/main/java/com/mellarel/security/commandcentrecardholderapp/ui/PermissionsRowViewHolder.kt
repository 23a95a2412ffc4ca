/*
 * Shows one row of a permissions list: an image, a description, an optional header, and optional
 * enable and explain buttons. Callers fill it through the setters. A reused holder keeps whatever
 * visibility an earlier bind left, so each bind has to set the header and both buttons.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentrecardholderapp.R

class PermissionsRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val mImage: ImageView = itemView.findViewById(R.id.image_button)
    private val mText: TextView = itemView.findViewById(R.id.image_row_text)
    private val mEnableButton: Button = itemView.findViewById(R.id.image_row_button_enable)
    private val mExplainButton: Button = itemView.findViewById(R.id.image_row_button_explain)
    private val mHeaderText: TextView = itemView.findViewById(R.id.headerText)

    fun setText(name: String?) {
        // A null name clears the text rather than showing "null".
        mText.text = name ?: ""
    }

    fun setImage(imageResource: Int) {
        mImage.setImageResource(imageResource)
    }

    fun setEnableButtonText(name: String) {
        // Setting the text also shows the button, so a button hidden for an earlier row comes
        // back.
        mEnableButton.visibility = View.VISIBLE
        mEnableButton.text = name
    }

    fun setEnableButtonListener(listener: View.OnClickListener) {
        mEnableButton.setOnClickListener(listener)
    }

    fun setHeaderText(stringResource: Int) {
        mHeaderText.setText(stringResource)
    }

    fun showHeader() {
        mHeaderText.visibility = View.VISIBLE
    }

    fun hideHeader() {
        mHeaderText.visibility = View.GONE
    }

    fun hideEnableButton() {
        mEnableButton.visibility = View.GONE
    }

    fun hideExplainButton() {
        mExplainButton.visibility = View.GONE
    }

    fun setExplainButtonListener(listener: View.OnClickListener) {
        // Attaching a listener also makes the explain button visible; hideExplainButton reverses
        // this.
        mExplainButton.visibility = View.VISIBLE
        mExplainButton.setOnClickListener(listener)
    }
}
