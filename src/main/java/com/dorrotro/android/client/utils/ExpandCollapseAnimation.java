/*
 * Animates a view inside a LinearLayout by resizing its layout height on each frame, from 0 up to
 * a target for EXPAND or from the target down to 0 for COLLAPSE. The constructor takes the current
 * height as the target and sets the starting height. setHeight can change the target before the
 * animation runs.
 */
package com.dorrotro.android.client.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Expand/collapse effect for views
 */

public class ExpandCollapseAnimation extends Animation {
    public static final int EXPAND = 0;
    public static final int COLLAPSE = 1;

    private final View view;
    private int targetHeight;
    private final LinearLayout.LayoutParams layoutParams;
    private final int mode;

    public ExpandCollapseAnimation(View view, int duration, int mode) {
        setDuration(duration);
        this.view = view;
        this.targetHeight = view.getHeight();
        // The view's layout params must be LinearLayout params, or this cast fails.
        layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        this.mode = mode;

        if (mode == EXPAND) {
            layoutParams.height = 0;
        } else {
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }

        view.setVisibility(View.VISIBLE);
    }

    public int getHeight() {
        return view.getHeight();
    }

    public void setHeight(int height) {
        if (height == 0) {
            // A height of zero asks for the view's natural height: the view is measured with
            // unspecified specs and the measured value is used.
            view.measure(0, 0);
            targetHeight = view.getMeasuredHeight();
        } else {
            targetHeight = height;
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Example: with a target of 200 at time 0.25, the height is 50 when expanding and 150 when
        // collapsing. At the end, an expanded view returns to WRAP_CONTENT and a collapsed one is
        // set to GONE.
        if (interpolatedTime < 1.0f) {
            if (mode == EXPAND) {
                layoutParams.height = (int) (targetHeight * interpolatedTime);
            } else {
                layoutParams.height = (int) (targetHeight * (1 - interpolatedTime));
            }
            view.requestLayout();
        } else {
            if (mode == EXPAND) {
                layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }
}
