/*
 * Holds one list row's image, text, action button and header, looked up once when the holder is
 * built, and gives an adapter setters to call while binding. Button and header visibility change
 * only through their own calls, so a recycled row keeps whatever visibility it was last given
 * until the binder sets it again.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.mellarel.security.commandcentrecardholderapp.R

class ImageItemRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val mImage: ImageView = itemView.findViewById(R.id.image_button)
    private val mText: TextView = itemView.findViewById(R.id.image_row_text)
    private val mButton: Button = itemView.findViewById(R.id.image_row_button)
    private val mHeaderText: TextView = itemView.findViewById(R.id.headerText)

    fun setText(name: String?) {
        // A null name shows empty text, which also clears text left over from an earlier binding.
        mText.text = name ?: ""
    }

    fun setImage(imageResource: Int) {
        mImage.setImageResource(imageResource)
    }

    fun setButtonText(name: String) {
        // Setting the label also makes the button visible again, which undoes an earlier
        // hideButton.
        mButton.visibility = View.VISIBLE
        mButton.text = name
    }

    fun setButtonListener(listener: View.OnClickListener) {
        mButton.setOnClickListener(listener)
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

    fun hideButton() {
        mButton.visibility = View.GONE
    }
}
