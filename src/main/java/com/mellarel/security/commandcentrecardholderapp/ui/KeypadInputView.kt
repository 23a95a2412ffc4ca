/*
 * Builds a fixed numeric keypad in a RecyclerView found inside the given view, and reports each
 * tapped cell to the callback as a KeypadButton along with this view. The adapter shows 11 cells
 * in enum order: 1 to 9, then backspace, then 0. fromPosition turns a cell position back into a
 * key, so the enum order, fromPosition and the item count must stay in step. Scrolling is
 * disabled, and each cell's size is worked out from the RecyclerView's height when the cell is
 * bound.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.commandcentrecardholderapp.RecyclerViewItemClickSupport

/**
 * The listener is called once per tap, with this view and the key that was tapped.
 */
class KeypadInputView(contentView: View, private val mKeypadActionListener: (KeypadInputView, KeypadButton) -> Unit) {

    enum class KeypadButton(private val mValue: Char) {
        BUTTON_1('1'),
        BUTTON_2('2'),
        BUTTON_3('3'),
        BUTTON_4('4'),
        BUTTON_5('5'),
        BUTTON_6('6'),
        BUTTON_7('7'),
        BUTTON_8('8'),
        BUTTON_9('9'),
        BUTTON_BACKSPACE('<'),
        BUTTON_0('0'),
        INVALID('X');

        fun toChar(): Char {
            return mValue
        }

        companion object {
            /**
             * With three columns, positions 0 to 8 fill three rows of digits, and positions 9 and
             * 10 put backspace and 0 in the first two cells of the fourth row. Any other position,
             * such as 11 or -1, gives INVALID.
             */
            fun fromPosition(i: Int): KeypadButton = when (i) {
                0 -> BUTTON_1
                1 -> BUTTON_2
                2 -> BUTTON_3
                3 -> BUTTON_4
                4 -> BUTTON_5
                5 -> BUTTON_6
                6 -> BUTTON_7
                7 -> BUTTON_8
                8 -> BUTTON_9
                9 -> BUTTON_BACKSPACE
                10 -> BUTTON_0
                else -> INVALID
            }
        }
    }

    private val mRecyclerView: RecyclerView = contentView.findViewById(R.id.keypadInputRecyclerView)

    init {
        mRecyclerView.adapter = Adapter()
        // Vertical scrolling is turned off, so the four rows must fit inside the view's height.
        mRecyclerView.layoutManager = object : StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }

        RecyclerViewItemClickSupport.addTo(mRecyclerView)
                .setOnItemClickListener(object : RecyclerViewItemClickSupport.OnItemClickListener {
                    override fun onItemClicked(recyclerView: RecyclerView, position: Int, view: View) {
                        // The position given by the click support is turned into a key before the
                        // callback runs.
                        mKeypadActionListener.invoke(this@KeypadInputView, KeypadButton.fromPosition(position))
                    }
                })
    }

    inner class KeypadItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val mTextViewMain: TextView = itemView.findViewById(R.id.textViewMain)
        private val mImageViewBackspace: ImageView = itemView.findViewById(R.id.imageViewBackspace)
        val mViewSquare: View = itemView.findViewById(R.id.viewSquare)

        /**
         * Both the text and the icon are reset first because holders are reused, so a digit cell
         * never keeps a backspace icon from before.
         */
        fun setContent(button: KeypadButton) {
            mTextViewMain.text = ""
            mImageViewBackspace.visibility = View.GONE

            when (button) {
                KeypadButton.BUTTON_BACKSPACE -> mImageViewBackspace.visibility = View.VISIBLE
                else -> mTextViewMain.text = button.toChar().toString()
            }
        }
    }

    private inner class Adapter : RecyclerView.Adapter<KeypadItemViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeypadItemViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_keypad_item, parent, false)

            return KeypadItemViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: KeypadItemViewHolder, position: Int) {
            // Adjust the height and width.
            var layoutParams = viewHolder.itemView.layoutParams
            // Of the view's height, 25 pixels per row are held back and the rest is split across
            // four rows with integer division. For example, a height of 500 gives (500 − 100) / 4
            // = 100.
            val height = (mRecyclerView.height - (4 * 25)) / 4
            layoutParams.height = height
            viewHolder.itemView.layoutParams = layoutParams

            layoutParams = viewHolder.mViewSquare.layoutParams
            // The inner square gets the row height as its side, so it stays square.
            layoutParams.width = height
            layoutParams.height = height
            viewHolder.mViewSquare.layoutParams = layoutParams

            // Fill in the widget contents.
            viewHolder.setContent(KeypadButton.fromPosition(position))
        }

        /**
         * Subtracting one leaves out INVALID, which is last in the enum, so 11 cells are shown.
         */
        override fun getItemCount(): Int = KeypadButton.values().size - 1

    }
}
