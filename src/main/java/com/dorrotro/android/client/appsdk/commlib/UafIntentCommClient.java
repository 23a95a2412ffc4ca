/*
 * Sends UAF requests to FIDO client apps through activity intents rather than a bound service.
 * sendRequest retargets the request Intent at IntentHelperActivity and starts it through
 * ActivityStarter with the caller's callback, so that activity delivers the reply.
 * getServiceModuleList finds apps handling the FIDO UAF client MIME type and drops those filtered
 * out by AppSDKConfig and this app's own package. It keeps only those that pass isClientValid.
 * Post, remove and wait are no-ops.
 */
package com.dorrotro.android.client.appsdk.commlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.dorrotro.android.client.commlib.ICommunicationClient;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;
import com.dorrotro.android.client.utils.ActivityStarter;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.uaf.AppFinder;

import java.util.ArrayList;
import java.util.List;

public class UafIntentCommClient implements ICommunicationClient
{
	private final Context mContext;

	static private final String TAG = UafIntentCommClient.class.getSimpleName();
	/**
	 * Permission name searched for among a client's declared permissions on API levels below 21.
	 */
	static private final String CLIENT_PERMISSION = "org.fidoalliance.uaf.permissions.FIDO_CLIENT";

	public UafIntentCommClient(Context context)
	{
		mContext = context;
	}

	@Override
	public long sendRequest(String serviceModule, String serviceType, Object aData, ICommunicationClientResponse commCallback)
	{
		Intent uafRequestIntent = (Intent) aData;
		
		// Based on source context, force set flags on uafRequestIntent
		uafRequestIntent.setClass(mContext, IntentHelperActivity.class);
		// Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a non-Activity
		// context such as the application context. MULTIPLE_TASK and CLEAR_TOP let the request
		// open a separate task and close activities above an existing IntentHelperActivity.
		if (!(mContext instanceof Activity))
		{
			// Force to create a new task
			uafRequestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		// Start IntentHelperActivity with the UAF request
		ActivityStarter.startActivityForResult(mContext, uafRequestIntent, commCallback, 0);

		// Returns 0 because requests are not tracked by id.
		return 0;
	}

	@Override
	public void postRequest(String aServiceModule, String aServiceType, Object aData)
	{
		/* ---- Dummy implementation ---- */
	}

	@Override
	public void removeRequest(long aRequestId)
	{
		/* ---- Dummy implementation ---- */
	}

	@Override
	public void waitForResponse(long aRequestId)
	{
		/* ---- Dummy implementation ---- */
	}

	@Override
	public String[] getServiceModuleList(String aServiceModule)
	{
		Logger.i(TAG, "getServiceModuleList() called.");

		AppFinder appFinder = new AppFinder(mContext, "application/fido.uaf_client+json");
		
		List<ResolveInfo> fidoClientList = appFinder.getIntentApps();
		boolean isUseAidlService = AppSDKConfig.getInstance(mContext).get(AppSDKConfig.Key.useAidlService).getAsBoolean();
		boolean isUsePreloadedOnly = AppSDKConfig.getInstance(mContext).get(AppSDKConfig.Key.usePreloadedOnly).getAsBoolean();
		// The two config switches filter the list in place before any names are read, and each
		// applies independently.
		if (isUseAidlService)
		{
			appFinder.removeAidlApps(fidoClientList);
		}
		if (isUsePreloadedOnly)
		{
			appFinder.removeUserApps(fidoClientList);
		}
		List<String> clientList = new ArrayList<String>();
		for(ResolveInfo client : fidoClientList)
		{
			//exclude itself
			if(!client.activityInfo.applicationInfo.packageName.equals(mContext.getPackageName()))
			{
				try
				{
					if(isClientValid(client))
					{
						clientList.add(client.activityInfo.applicationInfo.packageName);
					}
				} catch (PackageManager.NameNotFoundException e)
				{
					// A package that cannot be found by the lookup in isClientValid is logged and
					// skipped, and the rest of the list is still processed.
					Logger.e(TAG, "Error while determining if an installed App is a client", e);
				}
			}
		} 
		
		String result[] = new String[clientList.size()];
		return clientList.toArray(result);
	}

	private boolean isClientValid(ResolveInfo client) throws PackageManager.NameNotFoundException
	{
		Logger.i(TAG, "Checking FIDO UAF client with packageName, " + client.activityInfo.applicationInfo.packageName);
		PackageManager pm = mContext.getPackageManager();
		// From API 21 each resolved app is accepted as is; below that, the package must itself
		// declare CLIENT_PERMISSION.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// for API 21 and above the permission is not checked here
			return true;
		}
		else
		{
			PackageInfo packageInfo = pm.getPackageInfo(client.activityInfo.applicationInfo.packageName, PackageManager.GET_PERMISSIONS);
			// packageInfo.permissions holds permissions the package defines, not ones it requests;
			// a package defining none yields null and is rejected.
			PermissionInfo[] permissionsList = packageInfo.permissions;
			if (permissionsList == null)
			{
				return false;
			}
			for (PermissionInfo permission : permissionsList)
			{
				if (permission.name.matches(CLIENT_PERMISSION))
				{
					return true;
				}
			}
		}
		// Reached when the package declares permissions but none match CLIENT_PERMISSION.
		return false;
	}
}
