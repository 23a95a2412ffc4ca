/*
 * Enlarges a view's touch area after layout when the view is shorter than the minimum target.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View
import com.mellarel.security.commandcentrecardholderapp.R

// Grows the touch area vertically to the minimum button target height via the parent's TouchDelegate
fun View.adjustTouchTarget(){
    // Runs after layout, because before layout the hit rect can still have zero height.
    post {
        val touchArea = Rect()
        getHitRect(touchArea)
        val minHeight = resources.getDimension(R.dimen.min_button_target_height)
        val viewHeight = Math.abs(touchArea.top - touchArea.bottom).toFloat()
        if (viewHeight < minHeight){
            // Half the shortfall goes on each side. For example, a minimum of 48 and a height of
            // 30 give a delta of 9, so the rect becomes 48 tall. toInt truncates, so an odd
            // shortfall ends one pixel short.
            val delta = ((minHeight - viewHeight) / 2f).toInt()
            touchArea.top -= delta
            touchArea.bottom += delta
            (parent as? View)?.let {
                it.touchDelegate = TouchDelegate(touchArea, this)
            }
        }
    }
}
