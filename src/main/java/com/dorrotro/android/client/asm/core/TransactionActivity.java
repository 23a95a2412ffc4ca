/*
 * Shows transaction content for the user to confirm and reports the choice through ActivityStarter
 * as a result on the launching intent. The content is either a PNG image or UTF-8 text, both sent
 * as unpadded base64url in the TRANSACTION extra. The confirm button yields SUCCESS, the optional
 * change-amount link yields UPDATE, and back or leaving the screen yields CANCELED. The starter
 * state kept with the intent decides whether onCreate fills the views and whether onClick may set
 * a result.
 */
package com.dorrotro.android.client.asm.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrotro.android.asmsdk.R;
import com.dorrotro.android.client.utils.ActivityStarter;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;
import com.dorrotro.android.client.utils.ShowWhenLocked;

public class TransactionActivity extends Activity implements View.OnClickListener {
    public static final String BUTTON_TEXT = "BUTTON_TEXT";
    public static final String TRANSACTION = "TRANSACTION";
    public static final String IS_BUTTON_PRESENT = "IS_BUTTON_PRESENT";
    public static final String TRANSACTION_TYPE = "TRANSACTION_TYPE";
    public static final String KEY_SHOW_WHEN_LOCKED = "KEY_SHOW_WHEN_LOCKED";
    private static final String logTag = TransactionActivity.class.getSimpleName();
    /**
     * Set in onAttachedToWindow, so onPause can tell a pause after the screen was shown from one
     * before it.
     */
    private boolean windowAttached = false;

    @Override
    public void onBackPressed() {
        Logger.i(logTag, "BACK button is pressed");
        ActivityStarter.setResult(getIntent(), Outcome.CANCELED);
        finish();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        windowAttached = true;
    }

    @Override
    protected void onPause() {
        Logger.i(logTag, "onPause called");
        super.onPause();
        // Leaving an attached screen that is not already finishing counts as cancelling. A pause
        // while finishing, or before attachment, sets no result.
        if (!isFinishing() && windowAttached) {
            ActivityStarter.setResult(getIntent(), Outcome.CANCELED);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.v(logTag, "onCreate");
        final Intent intent = getIntent();

        boolean showWhenLocked = intent.getBooleanExtra(KEY_SHOW_WHEN_LOCKED, false);
        // Lock-screen display is enabled before the layout is set.
        if (showWhenLocked) {
            ShowWhenLocked.enable(this);
        }

        setContentView(R.layout.nnl_asmsdk_core_conf_transaction);

        switch (ActivityStarter.getState(getIntent())) {
            // In the Started state this instance is only registered with the starter; views and
            // listeners are filled only in the New state.
            case Started:
                ActivityStarter.setActivity(this, getIntent());
                break;
            case New:
                ActivityStarter.setActivity(this, getIntent());

                Intent activityIntent = getIntent();

                String transactionType = activityIntent.getStringExtra(TRANSACTION_TYPE);
                String transaction = "";
                byte[] imageContent = new byte[0];
                // For image/png the decoded bytes must be non-empty; otherwise onCreate returns
                // before any view or listener is set.
                if (transactionType != null && transactionType.equals("image/png")) {
                    transaction = activityIntent.getStringExtra(TRANSACTION);
                    imageContent = Base64.decode(transaction, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                    if (imageContent.length == 0) {
                        Logger.e(logTag, "Nothing to display");
                        return;
                    }
                } else {
                    transaction = activityIntent.getStringExtra(TRANSACTION);
                }

                ImageView iv = (ImageView) findViewById(R.id.transaction_content);
                TextView tv = (TextView) findViewById(R.id.transaction_text);

                if (transactionType != null && transactionType.equals("image/png")) {
                    Bitmap bMap = BitmapFactory.decodeByteArray(imageContent, 0, imageContent.length);
                    iv.setImageBitmap(bMap);
                    iv.setVisibility(View.VISIBLE);
                    tv.setVisibility(View.INVISIBLE);
                } else {
                    // Text arrives as base64url of UTF-8 bytes, so for example SGk is shown as Hi.
                    byte[] decodedTransaction = Base64.decode(transaction, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

                    String transactionStr = new String(decodedTransaction, Charsets.utf8Charset);
                    tv.setText(transactionStr);
                    tv.setVisibility(View.VISIBLE);
                    iv.setVisibility(View.INVISIBLE);
                }

                TextView tvChange = (TextView) findViewById(R.id.tv_change_amount);
                boolean isButtonPresent = activityIntent.getBooleanExtra(IS_BUTTON_PRESENT, false);
                tvChange.setVisibility(isButtonPresent ? View.VISIBLE : View.INVISIBLE);
                // The change link is shown whenever IS_BUTTON_PRESENT is true, but it gets its
                // text and a click listener only when BUTTON_TEXT is non-empty.
                if (isButtonPresent) {
                    String buttonText = activityIntent.getStringExtra(BUTTON_TEXT);
                    Logger.d(logTag, "Set \"Change Transaction Amount\" button text: " + buttonText);
                    if (buttonText != null && buttonText.length() > 0) {
                        tvChange.setText(buttonText);
                        tvChange.setOnClickListener(this);
                    }
                }

                ((Button) findViewById(R.id.id_confirm_btn)).setOnClickListener(this);
                break;
            case Completed:
                // In the Completed state the activity closes without touching the result.
                Logger.e(logTag, "Activity had been recreated in Completed state and will be finished.");
                finish();
                break;
        }
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Results are set only in the Started state. In the New state a click throws; in any other
        // state the activity just closes.
        if (ActivityStarter.getState(getIntent()) == ActivityStarter.State.Started) {
            if (v.getId() == R.id.tv_change_amount) {
                ActivityStarter.setResult(getIntent(), Outcome.UPDATE);
            } else if (v.getId() == R.id.id_confirm_btn) {
                ActivityStarter.setResult(getIntent(), Outcome.SUCCESS);
            }
        } else if (ActivityStarter.getState(getIntent()) == ActivityStarter.State.New) {
            throw new IllegalStateException("Illegal AsctivityStarter state, should call AsctivityStarter.setActivity first");
        }

        finish();
    }
}
