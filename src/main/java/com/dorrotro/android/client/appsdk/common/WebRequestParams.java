/*
 * Holds the parameters of a web-originated FIDO request: the page origin, TLS data and a
 * check-policy-only flag. When the origin is set, it is cut down to its directory. Static helpers
 * load JavaScript from the app's raw resources, and getFidoJS joins the mfacsdk and injectedfido
 * scripts into one string.
 */
package com.dorrotro.android.client.appsdk.common;

import android.content.Context;

import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;

import java.io.IOException;
import java.io.InputStream;

public class WebRequestParams
{
	private static final String TAG = WebRequestParams.class.getSimpleName();

	public WebRequestParams()
	{
		mOrigin = null;
		mTlsData = null;
		mCheckPolicyOnly = false;
	}
	
	private String mOrigin;
	
	/**
	 * aOrigin must not be null, since truncateURL calls indexOf on it.
	 */
	public void setOrigin(String aOrigin)
	{
		// Truncate URL
		aOrigin = truncateURL(aOrigin);
		mOrigin = aOrigin;
	}

	/**
	 * For example, "/dir/page.html?x=1" becomes "/dir/page.html" and then "/dir/"; a string with
	 * no slash only loses its query.
	 */
	private String truncateURL(String aURL)
	{
	        // First cut the query string.
	        int nParam = aURL.indexOf('?');
	        if(nParam != -1)
	            aURL = aURL.substring(0, nParam);
	        // And now cut everything after the last slash.
	        return removeLastSlash(aURL);
	}

	private String removeLastSlash(String aURL)
	{
		int nSlash = aURL.lastIndexOf('/');
	    // The slash itself is kept (nSlash + 1), so the result ends in '/'.
	    if(nSlash != -1)
	    	aURL = aURL.substring(0, nSlash + 1);
	    return aURL;
	}
	
	public String getOrigin()
	{
		return mOrigin;
	}
	
	private String mTlsData;
	
	public void setTlsData(String aTlsData)
	{
		mTlsData = aTlsData;
	}
	
	public String getTlsData()
	{
		return mTlsData;
	}
	
	private boolean mCheckPolicyOnly;
	
	public void setCheckPolicyOnly(boolean aCheckPolicyOnly)
	{
		mCheckPolicyOnly = aCheckPolicyOnly;
	}
	
	public boolean getCheckPolicyOnly()
	{
		return mCheckPolicyOnly;
	}
	
	/**
	 * Each script is optional. With both, the result is mfacsdk, a newline, then injectedfido;
	 * with only one, just that one, and mfacsdk still gets its trailing newline. With neither, the
	 * result is null.
	 */
	public static String getFidoJS(Context aContext)
	{
		String mfacsdkJS = readRawFile(aContext, "mfacsdk");
		String result = null;
		
		if(mfacsdkJS != null)
		{
			result = mfacsdkJS;
			result += "\n";
		}
		
		String jsInterfaceJS = readRawFile(aContext, "injectedfido");
		if(jsInterfaceJS != null)
		{
			if(result != null)
			{
				result += jsInterfaceJS;
			}
			else
			{
				result = jsInterfaceJS;
			}
		}
		
		return result;
	}

	/**
	 * Any failure is logged and yields null; an unknown name gives resource id 0, whose open
	 * throws and lands in the catch.
	 */
	public static String readRawFile(Context aContext, String aFileName)
	{
		String jsFunction = null;
		InputStream input = null;		
		
		try
		{
	    	int rawId = aContext.getResources().getIdentifier(aFileName, "raw", aContext.getPackageName());
			input = aContext.getResources().openRawResource(rawId);
			// available() is taken as the whole resource size, and the buffer is filled with a
			// single read.
			int size = input.available();
			byte[] buffer = new byte[size];
			input.read(buffer);
			jsFunction = new String(buffer, Charsets.utf8Charset);
		}
		catch(Exception e)
		{
			Logger.e(TAG, "Error reading " +  aFileName + " file", e);
		}
		finally
		{
			if(input != null)
			{
				try
				{
					input.close();
				}
				catch (IOException e)
				{
					Logger.e(TAG, "Error reading " +  aFileName + " file", e);
					// A failed close also discards the text already read, so callers see null.
					jsFunction = null;
				}
			}
		}
		
		return jsFunction;
	}
	
}
