/*
 * Shows the not-enrolled dialog in its own activity and returns the dialog's outcome to the caller
 * waiting in ActivityStarter.startActivityForResult, such as FpSamsung.register. onCreate
 * registers the activity with ActivityStarter and adds the dialog. The dialog's RESULT arrives
 * through onCompleted, which stores it as the activity result and finishes.
 */
package com.dorrotro.android.client.asm.spass2;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.res.Configuration;
import android.os.Bundle;

import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.utils.ActivityStarter;
import com.dorrotro.android.client.utils.Logger;

/**
 * Activity for the not enrolled case. It shows a "NotEnrolledDialog" and hands its result back to the caller
 * that started it with ActivityStarter.startActivityForResult.
 */
public class FpActivity extends Activity
{
	private static final String TAG = FpActivity.class.getSimpleName();
	private static final String DIALOG_FRAGMENT_TAG = "FPSFragment";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nnl_asm_spass2_activity_main);
		// Binds this instance to the intent's ActivityStarter state; onCompleted throws if the
		// state has not moved past New by then.
		ActivityStarter.setActivity(this, getIntent());
		
		FragmentManager fm = getFragmentManager(); 
		NotEnrolledDialog dialog = new NotEnrolledDialog(); 
		fm.beginTransaction().add(dialog, DIALOG_FRAGMENT_TAG).commit(); 
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.v(TAG, "onConfigurationChanged");
    }
	

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

	public void onCompleted(IMatcher.RESULT authSuccess) {
		Logger.d(TAG, "onCompleted , authSuccess= " + authSuccess);

		// Only a Started request receives the result; in any other state except New, such as a
		// request already Completed, the activity still finishes without setting anything.
		if(ActivityStarter.getState(getIntent()) == ActivityStarter.State.Started) {
            ActivityStarter.setResult(getIntent(), authSuccess);
		}
		else if(ActivityStarter.getState(getIntent()) == ActivityStarter.State.New){
			throw new IllegalStateException("Illegal ActivityStarter state, should call ActivityStarter.setActivity first");
		}
		
		finish();
	}
}
