/*
 * Bridges a UAF request into an Activity so it can use the Android activity-result mechanism, and
 * passes the reply to an ICommunicationClientResponse callback. onCreate reads the request's
 * lifecycle state from ActivityStarter. A new request is handed to UafAppSdkIntent, and if no
 * client is installed the callback gets a failure at once. When onActivityResult fires in the
 * Started state, the result code and data become a FidoOut, which is passed to the same callback
 * and recorded with ActivityStarter before the activity finishes. Back presses are ignored so the
 * user cannot close it mid-request.
 */
package com.dorrotro.android.client.appsdk.commlib;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.dorrotro.android.client.appsdk.FidoOut;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.uaf.UafIntentParser;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;
import com.dorrotro.android.client.utils.ActivityStarter;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;
import com.dorrotro.android.uaf.framework.agent.UafAppSdkIntent;

public class IntentHelperActivity extends Activity
{
	private static final String TAG = "IntentHelperActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		
		switch (ActivityStarter.getState(intent))
		{
		case New:
		{
			// Binds this instance to the request tracked in the intent; onActivityResult throws if
			// a result arrives while the state is still New.
			ActivityStarter.setActivity(this, intent);					
			Logger.d(TAG, "IntentHelperActivity onCreate");

			ICommunicationClientResponse response = (ICommunicationClientResponse)(ActivityStarter.getIncomingData(intent));
			// A fresh intent carrying only a copy of the incoming extras is processed, so the
			// component set on the incoming intent does not travel with it.
			Intent clientIntent = new Intent();
			clientIntent.putExtras(intent);
			Outcome outcome = UafAppSdkIntent.instance().processUAFMessage(this, clientIntent);
			// Only the NOT_INSTALLED outcome is answered here; for any other outcome the activity
			// stays open and the reply is handled in onActivityResult.
			if(outcome == Outcome.NOT_INSTALLED)
			{
				Logger.i(TAG, "Return not installed error");
				FidoOut out = new FidoOut();
				out.fidoResponse = null;
				out.fidoStatus = ResultType.fromOutcome(outcome);
				response.onResponse(null, out);
				// Records a null result with ActivityStarter so the request is closed before
				// finish().
				ActivityStarter.setResult(getIntent(), null);
				finish();
			}			

			break;
		}
		case Started:
		{
			// A recreated activity whose request is still running only re-binds itself and does
			// not resend the request.
			ActivityStarter.setActivity(this, intent);
			break;
		}
		case Completed:
		{
			// The request already got its reply, so a recreated instance has nothing to do.
			Logger.e(TAG, "Activity had been recreated in Completed state and will be finished.");
			finish();
			break;
		}
		default:
		{
			//do nothing
		}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Logger.d(TAG, "IntentHelperActivity onConfigurationChanged");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d(TAG, "IntentHelperActivity onActivityResult(requestCode=" + requestCode + ", resultCode=" + resultCode + ")");

		if (ActivityStarter.getState(getIntent()) == ActivityStarter.State.Started)
		{
			FidoOut response;
			// OK and CANCELED are both parsed from data. For example, RESULT_CANCELED with a
			// parsed FAILURE is reported as CANCELED, while RESULT_CANCELED with SUCCESS keeps
			// SUCCESS. Any other result code becomes PROTOCOL_ERROR without parsing.
			if ((resultCode == Activity.RESULT_OK) || (resultCode == Activity.RESULT_CANCELED))
			{
				response = UafIntentParser.parseUafResponseIntent(data);
				if (response.fidoStatus.equals(ResultType.FAILURE) && (resultCode == Activity.RESULT_CANCELED))
					response.fidoStatus = ResultType.CANCELED;
			}
			else
			{
				response = new FidoOut();
				response.fidoStatus = ResultType.PROTOCOL_ERROR;
			}

			ICommunicationClientResponse commResponse = (ICommunicationClientResponse)(ActivityStarter.getIncomingData(getIntent()));
			Logger.i(TAG, "return from onActivity Result");
			commResponse.onResponse(null, response);
			
			ActivityStarter.setResult(getIntent(), null);
		}
		else if (ActivityStarter.getState(getIntent()) == ActivityStarter.State.New)
		{
			// A result in the New state means setActivity never ran for this intent.
			throw new IllegalStateException("Illegal AsctivityStarter state, should call AsctivityStarter.setActivity first");
		}
		
		// Finishes after one result in every state except New, which throws first.
		finish();
	}
	
	@Override
	public void onBackPressed()
	{
		//back button press is ignored, the activity is not finished
		return;
	}
}
