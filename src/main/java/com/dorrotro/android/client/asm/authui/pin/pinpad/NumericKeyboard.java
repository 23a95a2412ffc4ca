/*
 * Links the PIN pad's key views to a single click listener and turns a clicked view id back into a
 * key value. A key's position in KEY_IDS is its value, so reordering the array changes what every
 * key means.
 */
package com.dorrotro.android.client.asm.authui.pin.pinpad;

import android.app.Activity;
import android.view.View;

import com.dorrotro.android.client.asm.authui.pin.R;

/**
 * The keys of the PIN pad layout: the digits 0-9, delete (value 10) and OK (value 11).
 */
public class NumericKeyboard {
    /**
     * Indexed by key value.
     */
    private static final int[] KEY_IDS = {
            R.id.numeric_keyboard_button_0,
            R.id.numeric_keyboard_button_1,
            R.id.numeric_keyboard_button_2,
            R.id.numeric_keyboard_button_3,
            R.id.numeric_keyboard_button_4,
            R.id.numeric_keyboard_button_5,
            R.id.numeric_keyboard_button_6,
            R.id.numeric_keyboard_button_7,
            R.id.numeric_keyboard_button_8,
            R.id.numeric_keyboard_button_9,
            R.id.numeric_keyboard_button_delete,
            R.id.numeric_keyboard_button_ok
    };

    public static void setPinPad(Activity activity, View.OnClickListener listener) {
        for (int id : KEY_IDS) {
            // Every id must exist in the activity's current layout, so this has to run after
            // setContentView; an id that is not found gives null from findViewById and a
            // NullPointerException here.
            activity.findViewById(id).setOnClickListener(listener);
        }
    }

    /**
     * The key value of a key's view id, or -1 for a view that is no key.
     */
    public static int value(int viewId) {
        // This is a linear search over twelve entries; for example, the delete button's id sits at
        // index 10, so 10 is returned.
        for (int value = 0; value < KEY_IDS.length; value++) {
            if (KEY_IDS[value] == viewId) {
                return value;
            }
        }
        return -1;
    }
}
