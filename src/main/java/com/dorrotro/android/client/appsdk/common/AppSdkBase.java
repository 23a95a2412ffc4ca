/*
 * Shared base for SDK implementations that turn an asynchronous communication-client reply into a
 * blocking result. A fair Semaphore with no initial permits is the hand-off between threads.
 * CommunicationResponse.onResponse stores the reply in mResponse and releases a permit, and cancel
 * stores a CANCELED response the same way. A thread blocked acquiring semLock therefore wakes once
 * mResponse is set. init must succeed, off the main thread, before process is called.
 */
package com.dorrotro.android.client.appsdk.common;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.dorrotro.android.client.appsdk.FidoIn;
import com.dorrotro.android.client.appsdk.FidoOut;
import com.dorrotro.android.client.appsdk.IAppSDK;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;
import com.dorrotro.android.client.utils.Logger;

import java.security.InvalidParameterException;
import java.util.concurrent.Semaphore;

public abstract class AppSdkBase implements IAppSDK
{
	private final String TAG = AppSdkBase.class.getSimpleName();
	/**
	 * Zero initial permits mean an acquire blocks until onResponse or cancel releases one.
	 */
	protected final Semaphore semLock = new Semaphore(0, true);
	protected FidoOut mResponse;							// Response will be posted here upon receiving it from communication client
	protected Context mContext = null;						// The Android application's context.
    protected boolean isInitialized = false;
    protected ClientLocation mClientLocation;

	public AppSdkBase()
	{
	}

	@Override
	public ResultType init(Context aContext)
	{
		// Calling init on the main looper throws before any state changes.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			throw new InvalidParameterException("Init should call from background thread.");
		}
		ResultType result = ResultType.ALREADY_INITIALIZED;
		
		// This class reads the flag but does not set it, so the context is stored whenever
		// isInitialized is still false.
		if(!isInitialized)
        {
	        if (aContext == null)
	        {
	        	throw new IllegalArgumentException("The aContext cannot be null!");
	        }
	        // The application context is kept instead of aContext, so an Activity passed in is not
	        // held.
	        mContext = aContext.getApplicationContext();
	        result = ResultType.SUCCESS;
        }
		
		return result;
	}
	
	@Override
	public FidoOut process(FidoIn aRequest)
	{
		Logger.i(TAG, "AppSDKBase process called");
		
		// A null mContext means init has not succeeded.
		if (mContext == null)
			throw new InitNotCalledException();

		FidoOut response = new FidoOut();
		return response;
	}
	
	@Override
	public ResultType notifyResponse(String aResponse)
	{
		return ResultType.FAILURE;
	}

	@Override
	public void cancel()
	{
		Logger.i(TAG, "AppSDKBase cancel called");

		FidoOut fakeResponse = new FidoOut();
		fakeResponse.fidoStatus = ResultType.CANCELED;
		// mResponse is set before the release so the woken thread reads CANCELED; a real reply
		// arriving later overwrites it through onResponse and releases another permit.
		mResponse = fakeResponse;
		semLock.release();
		Logger.i(TAG, "Ongoing process has been cancelled");
	}
	
	@Override
	public ResultType checkAuthPossible(Activity context, String aUserName)
	{
		throw new UnsupportedOperationException();
	}

	public class CommunicationResponse implements ICommunicationClientResponse
	{
		@Override
		public void onResponse(String aIntent, Object aData)
		{
			Logger.i(TAG, "AppSDKBase Response Received");
			// aData must be a FidoOut; other types throw ClassCastException before any permit is
			// released.
			FidoOut response = (FidoOut) (aData);
			mResponse = response;
			semLock.release();
			Logger.i(TAG, "AppSDKBase Response Notified");
		}

		@Override
		public void onError(String aError)
		{
		}
		
		@Override
		public void onRemoveRequest()
		{
		}
	}
}
