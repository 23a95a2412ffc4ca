/*
 * Implements the communication-client interface on top of UafAppSdkAidl, forwarding each UAF
 * request Intent to it along with the caller's callback. If the service throws ServiceException,
 * the callback is answered at once with NOT_INSTALLED. getServiceModuleList lists the package
 * names of services that handle the FIDO UAF client MIME type, optionally limited by AppSDKConfig.
 * The post, remove and wait operations do nothing.
 */
package com.dorrotro.android.client.appsdk.commlib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.dorrotro.android.client.appsdk.FidoOut;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.commlib.ICommunicationClient;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.uaf.AppFinder;
import com.dorrotro.android.uaf.framework.agent.UafAppSdkAidl;

import java.util.ArrayList;
import java.util.List;

public class UafAidlCommClient implements ICommunicationClient
{
	private final Context mContext;
	
	static final private String TAG = UafAidlCommClient.class.getSimpleName();
	
	public UafAidlCommClient(Context context)
	{
		mContext = context;
	}
		
	@Override
	public long sendRequest(String serviceModule, String serviceType, Object aData, ICommunicationClientResponse commCallback)
	{
		// aData must be an Intent; anything else raises ClassCastException, which is not caught
		// here.
		Intent uafRequestIntent = (Intent) aData;
		try
		{
		    UafAppSdkAidl.Instance().process(uafRequestIntent, commCallback);
		}
		catch (UafAppSdkAidl.ServiceException e)
		{
			Logger.e(TAG, "Failed process AIDL request", e);
			FidoOut response = new FidoOut();
			response.fidoStatus = ResultType.NOT_INSTALLED;
			commCallback.onResponse(null, response);
		}
		
		// No request id is tracked, so the value is always 0; the reply arrives only through
		// commCallback.
		return 0;
	}

	@Override
	public void postRequest(String aServiceModule, String aServiceType,
			Object aData)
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
		List<ResolveInfo> fidoClientList = appFinder.getServiceApps();
		// With usePreloadedOnly set, user-installed apps are removed from the list in place before
		// any names are collected.
		if (AppSDKConfig.getInstance(mContext).get(AppSDKConfig.Key.usePreloadedOnly).getAsBoolean())
		{
			appFinder.removeUserApps(fidoClientList);
		}
		List<String> servicesList = new ArrayList<String>();
		for(ResolveInfo service : fidoClientList)
		{
			servicesList.add(service.serviceInfo.packageName);				
		} 
		
		String result[] = new String[servicesList.size()];
		return servicesList.toArray(result);
	}
}
