/*
 * Derives a per-app device identifier and caches it in the private AppSDKPreferences shared
 * preferences. getDeviceId returns the cached value when one exists. Otherwise it hashes the
 * ANDROID_ID secure setting joined with a hash of the app's first signing certificate, encodes the
 * digest as URL-safe Base64, and stores it for later calls.
 */
package com.dorrotro.android.client.appsdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Base64;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.utils.Charsets;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceIDUtil {

	private static final String AppSDK_PREF = "AppSDKPreferences";
	
	private static final String DEVICE_ID = "DEVICE_ID";
	
	private Context mContext;
	
	public DeviceIDUtil(Context context)
	{
		mContext = context;
	}
	
	public String getDeviceId() 
	{
		String deviceID = getCachedDeviceId();
		// getCachedDeviceId reads a missing entry as "", so both a missing and an empty value
		// trigger recomputation.
		if (deviceID == null || deviceID.isEmpty()) 
		{
			String seed = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID) + resolveFacetID();   
		    try
			{
				// SHA-256 yields 32 bytes, which unpadded Base64 writes as 43 URL-safe characters.
				MessageDigest digester = MessageDigest.getInstance("SHA256");
				digester.update(seed.getBytes(Charsets.utf8Charset));
				deviceID = Base64.encodeToString(digester.digest(), Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
			} catch (NoSuchAlgorithmException e)
			{
				throw new AppSDKException(ResultType.FAILURE, "Failed to calculate the Device ID");
			}
		    // apply() updates the in-memory preferences at once and writes to disk in the
		    // background, so the next call already sees the cached value.
		    storeDeviceID(deviceID);
		}
		return deviceID;
	}
	
	private String resolveFacetID()
	{
		PackageManager pm = mContext.getPackageManager();
		try
		{
			PackageInfo packageInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			MessageDigest digester;
			digester = MessageDigest.getInstance("SHA256");
			// Only the first signing certificate is hashed, and this part uses the standard Base64
			// alphabet, unlike the URL-safe final ID.
			digester.update(packageInfo.signatures[0].toByteArray());
			return Base64.encodeToString(digester.digest(), Base64.NO_WRAP | Base64.NO_PADDING);
		} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException  e)
		{
			// Lookup failures surface as IllegalStateException, not as the AppSDKException thrown
			// in getDeviceId.
			throw new IllegalStateException("Failed to calculate the Device ID", e);
		}
	}

	private void storeDeviceID(String aDeviceID)
	{
		SharedPreferences.Editor editor = getAppSDKPreferences().edit();
		editor.putString(DEVICE_ID, aDeviceID);
        editor.apply();
	}
	
	private SharedPreferences getAppSDKPreferences()
	{
		return mContext.getSharedPreferences(AppSDK_PREF,Context.MODE_PRIVATE);
	}
	
	private String getCachedDeviceId()
	{
		return getAppSDKPreferences().getString(DEVICE_ID, "");
	}
}
