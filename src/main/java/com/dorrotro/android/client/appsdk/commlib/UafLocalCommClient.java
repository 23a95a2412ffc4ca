/*
 * Runs a UAF request in-process instead of sending it to another app. The processor class is
 * loaded by name through reflection, and its processIntent method is called synchronously. The
 * returned Intent is parsed into a response and handed to the callback before sendRequest returns.
 * Only sendRequest does anything; the other operations are empty and getServiceModuleList returns
 * null.
 */
package com.dorrotro.android.client.appsdk.commlib;

import android.content.Context;
import android.content.Intent;

import com.dorrotro.android.client.appsdk.uaf.UafIntentParser;
import com.dorrotro.android.client.commlib.ICommunicationClient;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;
import com.dorrotro.android.client.utils.Logger;

import java.lang.reflect.Method;

public class UafLocalCommClient implements ICommunicationClient
{
	private static final String TAG = UafLocalCommClient.class.getSimpleName();
	private final Context mContext;
	
	public UafLocalCommClient(Context aContext)
	{
		mContext = aContext;
	}
	
	@Override
	public long sendRequest(String aFidoModule, String aSeviceName,	Object aData, ICommunicationClientResponse aCallback)
	{		
		try 
		{
			Intent intent = (Intent) aData;
			Intent resultIntent = null;				
			try
			{
				final String processorClassName = "com.dorrotro.android.uaf.framework.service.UafIntentProcessor";
				final String processMethodName = "processIntent";
				// The class is resolved at run time, so it must have a public no-argument
				// constructor and a public processIntent(Intent, Context, boolean) returning an
				// Intent.
				Class<?> processorClass = Class.forName(processorClassName);
				Object processor = processorClass.newInstance();
				Method processMethod = processorClass.getMethod(processMethodName, Intent.class, Context.class, boolean.class);
				
				// The request counts as local unless its extras contain a "remote" key; an intent
				// with no extras is local.
				boolean isLocal = intent.getExtras() == null || !intent.getExtras().containsKey("remote");
				resultIntent = (Intent)processMethod.invoke(processor, intent, mContext, isLocal);
				Logger.i(TAG, "Response was returned");
			}
			catch (Exception e)
			{
				// Any reflection or processing failure leaves resultIntent null, and that null is
				// still passed to the parser below.
				Logger.e(TAG, "Failed to receive Uaf response from service", e);
			}
	
			aCallback.onResponse(null, UafIntentParser.parseUafResponseIntent(resultIntent));
			
		} catch (Exception e)
		{
			// Catches a non-Intent aData and failures from the parser or callback; the callback is
			// not reached when the cast or the parser throws.
			Logger.e(TAG, "Failed to process Uaf response", e);
		}		
		
		return 0;
	}
	
	@Override
	public void postRequest(String aFidoModule, String aSeviceName, Object aData)
	{	
	}

	@Override
	public void removeRequest(long aRequestID)
	{
	}

	@Override
	public void waitForResponse(long aRequestID)
	{
	}

	@Override
	public String[] getServiceModuleList(String aFidoModule)
	{
		return null;
	}
}
