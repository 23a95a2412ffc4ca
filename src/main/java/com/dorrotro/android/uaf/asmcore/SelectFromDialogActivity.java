/*
 * Shows a list dialog built from the intent's DIALOGLIST strings and hands the chosen string, or
 * null on cancel, back through ActivityStarter before finishing. onCreate checks the
 * ActivityStarter state carried by the intent. An instance recreated after the result was
 * delivered therefore finishes at once instead of showing the dialog again.
 */
package com.dorrotro.android.uaf.asmcore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dorrotro.android.client.utils.ActivityStarter;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.ShowWhenLocked;

import java.util.ArrayList;

/**
 * Lets the user pick one entry (a username) from the list in DIALOGLIST, under the title in
 * DIALOGTITLEID. The chosen entry is the ActivityStarter result; cancelling gives null.
 */
public class SelectFromDialogActivity extends Activity {
    private static final String TAG = SelectFromDialogActivity.class.getSimpleName();
    public static final String DIALOG_LIST = "DIALOGLIST";
    public static final String DIALOG_TITLE = "DIALOGTITLEID";
    public static final String KEY_SHOW_WHEN_LOCKED = "KEY_SHOW_WHEN_LOCKED";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lock-screen flag is applied before the dialog is shown; without the extra it
        // defaults to false.
        if (getIntent().getBooleanExtra(KEY_SHOW_WHEN_LOCKED, false)) {
            ShowWhenLocked.enable(this);
        }

        switch (ActivityStarter.getState(getIntent())) {
            // New and Started both register this instance with ActivityStarter and show the
            // dialog, so a recreated Started activity asks again.
            case New:
            case Started:
                ActivityStarter.setActivity(this, getIntent());
                showDialog();
                break;
            case Completed:
                Logger.e(TAG, "Activity had been recreated in Completed state and will be finished.");
                finish();
                break;
        }
    }

    private void showDialog() {
        final ArrayList<String> items = getIntent().getStringArrayListExtra(DIALOG_LIST);

        new AlertDialog.Builder(this)
                .setTitle(getIntent().getStringExtra(DIALOG_TITLE))
                .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(items.get(which));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishWithResult(null);
                    }
                })
                .show();
    }

    private void finishWithResult(String item) {
        // A result is stored only in the Started state; in any other state the activity just
        // finishes.
        if (ActivityStarter.getState(getIntent()) == ActivityStarter.State.Started) {
            ActivityStarter.setResult(getIntent(), item);
        }
        finish();
    }
}
