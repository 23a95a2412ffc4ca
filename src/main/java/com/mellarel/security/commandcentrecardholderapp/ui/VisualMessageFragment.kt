/*
 * Shows a title and a message next to an optional visual, all read from the fragment's arguments.
 * The only public factory builds the progress variant and sets TITLE, MESSAGE and TYPE.
 * onCreateView inflates the layout named by LAYOUT_ID, or a default layout, then adds an ImageView
 * for DRAWABLE or an indeterminate ProgressBar for PROGRESS. For any other type it leaves the
 * visual frame empty.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mellarel.security.commandcentrecardholderapp.FatalError
import com.mellarel.security.commandcentrecardholderapp.R

class VisualMessageFragment: Fragment() {

    companion object {
        fun newProgressMessage(title: String, message: String): VisualMessageFragment {
            return newInstance(getStandardBundle(title, message, "PROGRESS"))
        }

        private fun getStandardBundle(title: String, message: String, type: String): Bundle {
            return Bundle().apply {
                putString("TITLE", title)
                putString("MESSAGE", message)
                putString("TYPE", type)
            }
        }

        private fun newInstance(b: Bundle): VisualMessageFragment {
            return VisualMessageFragment().apply {
                arguments = b
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Arguments are required, so an instance created without them fails here with FatalError.
        val arguments = this.arguments ?: throw FatalError("No arguments passed to VisualMessageFragment")
        // The factory sets no LAYOUT_ID, so progress messages always use this default layout.
        val layoutId = arguments.getInt("LAYOUT_ID", R.layout.fragment_visual_message_left)
        val v = inflater.inflate(layoutId, container, false)
        val type = arguments.getString("TYPE")
        val title = v.findViewById<TextView>(R.id.title)
        val message = v.findViewById<TextView>(R.id.message)
        val visualFrame = v.findViewById<FrameLayout>(R.id.visual_frame)
        val flParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply {
            gravity = Gravity.CENTER
        }
        val visual: View? = when {
            "DRAWABLE" == type -> {
                ImageView(activity).apply {
                    // The image is drawn faintly, at 10% opacity.
                    alpha = 0.1f
                    setImageResource(arguments.getInt("DRAWABLE_ID"))
                    layoutParams = flParams
                }
            } "PROGRESS" == type -> {
                ProgressBar(activity).apply {
                    flParams.run {
                        // These raw pixel sizes replace MATCH_PARENT, so the spinner is 80 by 80
                        // pixels, centred by the gravity set above.
                        width = 80
                        height = 80
                    }
                    isIndeterminate = true
                    layoutParams = flParams
                }
            } else -> {
                null
            }
        }
        visual?.let{
            visualFrame.addView(it)
        }
        // A missing TITLE or MESSAGE key yields null, which the TextView shows as empty text.
        title.text = arguments.getString("TITLE")
        message.text = arguments.getString("MESSAGE")
        return v
    }
}
