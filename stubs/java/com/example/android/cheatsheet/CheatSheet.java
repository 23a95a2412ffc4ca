/*
 * Stand-in for the CheatSheet helper from the Android samples, which no package registry serves.
 * Written from its one caller: on a long press a view shows its content description as a toast.
 */
package com.example.android.cheatsheet;

import android.view.View;
import android.widget.Toast;

public class CheatSheet {
    public static void setup(View view) {
        view.setOnLongClickListener(v -> {
            CharSequence text = v.getContentDescription();
            if (text == null || text.length() == 0) {
                return false;
            }
            // Shown where toasts go by default; the samples' helper places the toast next to the
            // long-pressed view.
            Toast.makeText(v.getContext(), text, Toast.LENGTH_SHORT).show();
            return true;
        });
    }
}
