/*
 * Shows the FIDO client names passed in the CLIENTS_LIST extra and reports the index of the tapped
 * row to ActivityStarter. onCreate binds the activity to its request according to its state. A tap
 * records the position and finishes, and onStop then passes the recorded index, or null if no row
 * was tapped, to ActivityStarter.setResult. A recreated instance in the Completed state finishes
 * without binding the list.
 */
package com.dorrotro.android.client.appsdk.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorrotro.android.client.appsdk.R;
import com.dorrotro.android.client.utils.ActivityStarter;
import com.dorrotro.android.client.utils.Logger;

import java.util.ArrayList;

public class ClientPickerActivity extends Activity
{
	public final static String CLIENTS_LIST = "CLIENTS_LIST";

	private final String TAG = ClientPickerActivity.class.getSimpleName();
	
	private ArrayList<String> mClientsNamesList = null;
	/**
	 * Null until a row is tapped; for example, tapping the third row stores 2.
	 */
	private Integer mSelectedClientIndex = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nnl_appsdk_client_picker);
		
		Intent intent = getIntent();
		
		switch (ActivityStarter.getState(intent))
		{
			case New:
			{
				ActivityStarter.setActivity(this, intent);
				break;
			}
			case Started:
			{
				ActivityStarter.setActivity(this, intent);
				break;
			}
			case Completed:
			{
				Logger.e(TAG, "Activity had been recreated in Completed state and will be finished.");
				finish();
				// Returns so the list is not bound for a request that already has its result.
				return;
			}
			default:
			{
				//do nothing
			}
		}		
		
		// Rows appear in CLIENTS_LIST order, so the reported position indexes that same list.
		mClientsNamesList = getIntent().getStringArrayListExtra(CLIENTS_LIST);
		
		ListView clientChooseListView = (ListView)findViewById(R.id.clientChooseListView);
		clientChooseListView.setAdapter(new ArrayAdapter<>(this, R.layout.nnl_appsdk_client_picker_row, mClientsNamesList));
		clientChooseListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
			{
				mSelectedClientIndex = position;
				finish();
			}
		});
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();

		// If the user leaves without tapping, no index (null) is reported. A recreated activity
		// reports nothing and keeps the request.
		if (ActivityStarter.getState(getIntent()) == ActivityStarter.State.Started && !isChangingConfigurations())
		{
			// onStop also runs after finish(), so a tap is reported here rather than in the click
			// handler.
			ActivityStarter.setResult(getIntent(), mSelectedClientIndex);
		}
	}
}
