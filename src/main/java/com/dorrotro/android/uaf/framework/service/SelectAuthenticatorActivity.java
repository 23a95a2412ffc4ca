/*
 * Shows a list of authenticator choices and returns the user's pick as an index through
 * ActivityStarter. The incoming data is a list of authenticator groups. Each group becomes one
 * Choice whose title and description join its members' texts with newlines, and whose icon is
 * taken from the first member. Tapping a row selects it and enables OK, which returns the selected
 * index. Cancel, back, and a pause while not finishing all return -1. A result is delivered and
 * the activity finished only while ActivityStarter reports the Started state.
 */
package com.dorrotro.android.uaf.framework.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.dorrotro.android.client.utils.ActivityStarter;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.ShowWhenLocked;
import com.dorrotro.android.mfac.uaf.R;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link Activity} implementation for an authenticator selector.
 */
public class SelectAuthenticatorActivity extends Activity
{
    private static final String TAG = SelectAuthenticatorActivity.class.getSimpleName();

    /**
     * Boolean intent extra; when true, onCreate calls ShowWhenLocked.enable before the layout is
     * set.
     */
    public static final String KEY_SHOW_WHEN_LOCKED = "KEY_SHOW_WHEN_LOCKED";
    /**
     * Set once the window is attached; until then onPause does not cancel the selection.
     */
    private boolean mAttachedToWindow = false;

    /**
     * One Choice per incoming group, in the same order, so a list position is the index reported
     * back.
     */
    ArrayList<Choice> choices = new ArrayList<>();
    private ArrayAdapterItem adapter;

    /**
     * Display strings for one row; title and description may span several lines when a group holds
     * several authenticators.
     */
    public static class Choice
    {
        String mTitle;
        String mDescription;
        String mIcon;

        public Choice(String title, String description, String icon)
        {
            mTitle = title;
            mDescription = description;
            mIcon = icon;
        }

        public String getTitle() {
            return mTitle;
        }
        public String getDescription() {
            return mDescription;
        }
        public String getIcon() {
            return mIcon;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.v(TAG, "onCreate");

        if (this.getIntent().getBooleanExtra(KEY_SHOW_WHEN_LOCKED, false)) {
            ShowWhenLocked.enable(this);
        }

        setContentView(R.layout.nnl_mfac_uaf_select_authenticator);

        Intent starterIntent = getIntent();
        Bundle incomingBundle = starterIntent.getExtras();
        if (incomingBundle == null)
        {
            // Intents without extras are rejected, because the incoming data is read from them
            // below.
            throw new IllegalStateException("Unexpected empty bundle.");
        }

        // New and Started both bind this instance to the starter intent. A Completed state
        // finishes the activity without building the list. Any other state carries on without
        // binding.
        switch (ActivityStarter.getState(starterIntent)) {
            case Started:
                ActivityStarter.setActivity(this, starterIntent);
                break;
            case New: {
                ActivityStarter.setActivity(this, starterIntent);
            }
            break;
            case Completed:
                Logger.e(TAG, "Activity had been recreated in Completed state and will be finished.");
                finish();
                return;
            default:
                break;
        }

        // Unchecked cast; the starter must have stored a list of AuthenticatorInfo lists.
        final List<List<AuthenticatorInfo>> authInfos =
                (ArrayList<List<AuthenticatorInfo>>)ActivityStarter.getIncomingData(starterIntent);

        // For a group with titles "A" and "B", the row title becomes "A\nB"; each group must be
        // non-empty, since the icon is read from its first entry.
        for (List<AuthenticatorInfo> infos : authInfos) {
            StringBuilder titleBuilder = new StringBuilder();
            StringBuilder descBuilder = new StringBuilder();

            for (AuthenticatorInfo info : infos) {
                if (titleBuilder.length() > 0) titleBuilder.append("\n");
                titleBuilder.append(info.title);

                if (descBuilder.length() > 0) descBuilder.append("\n");
                descBuilder.append(info.description);
            }

            choices.add(
                    new Choice(titleBuilder.toString(), descBuilder.toString(), infos.get(0).icon));
        }

        adapter = new ArrayAdapterItem(this, R.layout.nnl_mfac_uaf_authenticator_row, choices);

        Button buttonCancel = (Button) findViewById(R.id.cancel_button);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 marks a cancelled choice, the same value sent by back and onPause.
                int userDecision = -1;

                setCompletionResult(userDecision);
            }
        });

        final Button OKButton = (Button) findViewById(R.id.ok_button);
        // OK stays disabled until a row is tapped, so getSelectedIndex is read only after a
        // selection; the text colour marks the disabled state.
        OKButton.setEnabled(false);
        OKButton.setTextColor(Color.parseColor("#303030"));
        OKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int userDecision = adapter.getSelectedIndex();

                setCompletionResult(userDecision);
            }
        });

        ListView authListView = (ListView) findViewById(R.id.auth_list_view);
        authListView.setAdapter(adapter);
        authListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                OKButton.setEnabled(true);
                OKButton.setTextColor(Color.parseColor("#c0c0c0"));

                adapter.setSelectedIndex(position);
                // Redraws the rows so they show the newly selected index.
                adapter.notifyDataSetChanged();
            }
        });
        authListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Shows the full title in brackets, then the description on the next line (%n is
                // the platform line separator); returning true consumes the long press.
                showDialog(String.format("[%1$s]%n%2$s", choices.get(position).getTitle(),
                        choices.get(position).getDescription()));
                return true;
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.i(TAG, "onAttachedToWindow");
        mAttachedToWindow = true;
    }

    @Override
    protected void onPause() {
        Logger.i(TAG, "onPause");

        super.onPause();

        // Leaving the foreground without finishing cancels the choice; after OK, cancel or back,
        // finish() has already run, so isFinishing() prevents a second result.
        if (!isFinishing() && mAttachedToWindow) {
            setCompletionResult(-1);
        }
    }

    /**
     * Back press cancels the selection.
     */
    @Override
    public void onBackPressed() {
        Logger.v(TAG, "onBackPressed");

        setCompletionResult(-1);
    }

    private void showDialog(String message) {
        final Dialog dialog = new Dialog(this, R.style.dialog_theme);
        dialog.setContentView(R.layout.nnl_mfac_uaf_message_dialog);
        TextView tvMsg = (TextView) dialog.findViewById(R.id.tvMsg);
        tvMsg.setText(message);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Started sends the decision and finishes. New throws, because setActivity was never called.
     * Any other state leaves the activity as it is.
     */
    private void setCompletionResult(int userDecision) {
        final ActivityStarter.State state = ActivityStarter.getState(getIntent());
        if (state == ActivityStarter.State.Started) {
            ActivityStarter.setResult(getIntent(), userDecision);
            finish();
        } else if (state == ActivityStarter.State.New) {
            throw new IllegalStateException("Illegal AsctivityStarter state, should call AsctivityStarter.setActivity first");
        }
    }
}
