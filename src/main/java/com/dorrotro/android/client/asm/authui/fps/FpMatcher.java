/*
 * Fingerprint matcher that turns a register or authenticate request into a run of FpActivity and
 * waits for its outcome. Both entry points check that the input carries a signature.
 * performFpsAction then starts a system fingerprint listen with an ActivityParams callback,
 * launches an FpAuthAsync task and blocks on authSemaphore. The task builds the intent from the
 * transaction text and extensions, starts the activity through ActivityStarter, stores the outcome
 * in lastResult and releases the semaphore in onPostExecute. The caller then reads lastResult to
 * build KSMatcherOutParams, so lastResult is shared state that has to be written before the
 * release.
 */
package com.dorrotro.android.client.asm.authui.fps;

import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.Base64;

import com.dorrotro.android.client.asm.authenticator.matcherparams.KSMatcherInParams;
import com.dorrotro.android.client.asm.authenticator.matcherparams.KSMatcherOutParams;
import com.dorrotro.android.client.asm.sdk.AuthenticatorException;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.ProtocolType;
import com.dorrotro.android.client.utils.ActivityStarter;
import com.dorrotro.android.client.utils.CustomAsyncTask;
import com.dorrotro.android.client.utils.Logger;

import java.security.InvalidParameterException;
import java.security.Signature;
import java.util.concurrent.Semaphore;

/**
 * Matcher for fingerprint authentication.
 */
public class FpMatcher implements IMatcher
{
	private static final String TAG = FpMatcher.class.getSimpleName();
	/**
	 * Compared with the error code in ActivityParams.onAuthenticationError on SDK levels above N,
	 * alongside FingerprintManager.FINGERPRINT_ERROR_LOCKOUT.
	 */
	public static final int FINGERPRINT_ERROR_LOCKOUT_PERMANENT = 9;
	private final Context context;
	/**
	 * Starts with zero permits, so the acquire in performFpsAction blocks until
	 * FpAuthAsync.onPostExecute releases one; the fairness flag serves any queued waiters first
	 * in, first out.
	 */
	private final Semaphore authSemaphore = new Semaphore(0, true);
	/**
	 * Written by FpAuthAsync.doInBackground and read by register and authenticate after the
	 * semaphore wait; it holds the outcome of the most recent run only.
	 */
	private FpMatcher.ActivityStarterResult lastResult;


	/**
	 * Runs the fingerprint registration activity for the signature object of the input parameters.
	 **/
	@Override
	public MatcherOutParams register(MatcherInParams inputParams)
	{
		// Stays null when a RuntimeException is caught below, so register returns null rather than
		// throwing, including for the InvalidParameterException raised on missing input.
		KSMatcherOutParams matcherOutParams = null;

		try
		{
			Logger.d(TAG, "Creating Protected Key");
			KSMatcherInParams keyMatcherInParams = (KSMatcherInParams) inputParams;
			if(keyMatcherInParams == null || keyMatcherInParams.getSignatureObject() == null)
				throw new InvalidParameterException("Invalid KeyMatcherInparams ");

			RESULT result = performFpsAction(FpActivity.FPS_ACTION.REGISTER.ordinal(), inputParams);

			if(result != RESULT.SUCCESS) {
				Logger.e(TAG, "perform Fp Authentication failed.");
			}

			// Results are returned to the Authenticator even when authentication fails
			matcherOutParams = new KSMatcherOutParams.KSMatcherOutParamsBuilder()
					.setAuthenticatedCryptoObject(lastResult.cryptoObject)
					.setMatchResult(lastResult.Result)
					.createKSMatcherOutParams(context);

		}
		catch(RuntimeException e)
		{
			Logger.e(TAG, "Key Generation failed",  e);
		}

		return matcherOutParams;
	}

	/**
	 * Unlike register, returns null before any other check when no fingerprint is enrolled, and
	 * lets InvalidParameterException reach the caller when the input or its signature is missing.
	 */
	@Override
	public MatcherOutParams authenticate(MatcherInParams inputParams)
	{
		if (isUserEnrolled() != EnrollState.ENROLLED)
		{
			Logger.e(TAG, "Fingerprint not enrolled");

			return null;
		}

		KSMatcherInParams keyMatcherInParams = (KSMatcherInParams) inputParams;
		if(keyMatcherInParams == null || keyMatcherInParams.getSignatureObject() == null)
			throw new InvalidParameterException("Invalid KeyMatcherInparams ");

		performFpsAction(FpActivity.FPS_ACTION.AUTHENTICATE.ordinal(), inputParams);

		// The status from performFpsAction is not used; the outcome comes from lastResult, which
		// the background task set before the semaphore was released.
		if(lastResult.Result != RESULT.SUCCESS)
		{
			Logger.e(TAG, "perform Fp Authentication failed.");
		}

		return new KSMatcherOutParams.KSMatcherOutParamsBuilder()
				.setAuthenticatedCryptoObject(lastResult.cryptoObject)
				.setMatchResult(lastResult.Result)
				.createKSMatcherOutParams(context);
	}

	@Override
	public MatcherSettingsOutParams settings(MatcherSettingsInParams inputParams)
	{
		// Every call reports ERRORAUTH, whatever the input.
		return new MatcherSettingsOutParams(RESULT.ERRORAUTH);
	}

	@Override
	public MatcherDefinedParamsClassList getMatcherDefinedParamsClassList()
	{
		return new MatcherDefinedParamsClassList(KSMatcherInParams.class, KSMatcherOutParams.class,
				MatcherSettingsInParams.class, MatcherSettingsOutParams.class);
	}

	@Override
	public boolean isUserIDValid(byte[] userID) throws AuthenticatorException
	{
		// Accepts any user ID, including null or empty.
		return true;
	}

	@Override
	public EnrollState isUserEnrolled()
	{
		// Throws instead of returning NOT_ENROLLED below API 23, so authenticate throws on such
		// devices, while the call inside the background task is caught and leaves ERRORAUTH.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			throw new IllegalStateException("Fingerprint is not supported on this version of Android");

		FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);

		// Needs both fingerprint hardware and at least one enrolled fingerprint.
		if(fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints())
			return EnrollState.ENROLLED;

		return EnrollState.NOT_ENROLLED;
	}

	@Override
	public void cancel()
	{
	}

	private RESULT performFpsAction(int action, MatcherInParams inputParams) {
		ActivityParams params = new ActivityParams();

		FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
		try {
			// Starts a system fingerprint listen with no crypto object and no cancellation signal,
			// using params as the callback so lockout errors set params.lockedOut; a
			// SecurityException, such as one for a missing fingerprint permission, is only logged.
			fingerprintManager.authenticate(null, null, 0 /* flags */, params, null);
		} catch (SecurityException se) {
			Logger.e(TAG, "fingerprintManager.authenticate failed with exception", se);
		}

		FpAuthAsync fpAuth = new FpAuthAsync(context);
		// The arguments are read back by position in doInBackground: action ordinal, input params,
		// then the callback object.
		fpAuth.executeAsync(action, inputParams, params);

		try {
			// Blocks this thread until onPostExecute releases the permit; if the wait is
			// interrupted, the method returns and lastResult may still hold the previous run's
			// value.
			authSemaphore.acquire();
		}catch (Exception e) {
			Logger.e(TAG, "Problem during wait", e);
		}

		return RESULT.SUCCESS;
	}

	class FpAuthAsync extends CustomAsyncTask
	{
		private final Context context;

		FpAuthAsync(Context context)
		{
			this.context = context;
		}

		@Override
		protected void onPreExecute()
		{
			useProgress = false;
			super.onPreExecute();
		}
		@Override
		protected Object doInBackground(Object... params) 
		{
			int fpsAction = (int)params[0];
			MatcherInParams keyMatcherInParams = (MatcherInParams)params[1];
			ActivityParams activityParams = (ActivityParams)params[2];
			// Assigns the shared field on the background thread; the release in onPostExecute
			// comes after this, which is what lets the waiting caller read it.
			lastResult = performFpsAuthentication(fpsAction, keyMatcherInParams, activityParams);
			Logger.d(TAG, "doInBackground, performFPSAuthentication done");

			return super.doInBackground(params);
		}

		private FpMatcher.ActivityStarterResult performFpsAuthentication(final int fpsAction,
											  final MatcherInParams inputParams,
											  final ActivityParams activityParams)
		{
			FpMatcher.ActivityStarterResult result = new FpMatcher.ActivityStarterResult();
			// Default outcome, kept when the activity is not started, returns nothing, or an
			// exception is caught below.
			result.Result = RESULT.ERRORAUTH;
			// The signature travels inside the callback object handed to ActivityStarter, not
			// inside the intent.
			activityParams.signature = ((KSMatcherInParams) inputParams).getSignatureObject();
			String transactionText = inputParams.getTransText();

			if (activityParams.signature == null)
			{
				Logger.e(TAG, "Missing input parameters:");
				// Returning null here leaves lastResult null for the caller.
				return null;
			}

			try
			{
				Intent intent = new Intent(context, FpActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("FPS_ACTION", fpsAction);
				intent.putExtra("TRANS_TEXT", transactionText);

				if (inputParams.getExtensions() != null)
				{
					for (Extension ext : inputParams.getExtensions())
					{
						 // Only these two extension ids are acted on and all others are ignored.
						 // Fallback data is URL-safe Base64 without padding or line wraps, decoded
						 // with the platform default charset; for showWhenLocked only the presence
						 // of the id matters.
						 if (ext.id.equals("dorrotro.fallback"))
						{
							String text = new String(Base64.decode(ext.data, (Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)));
							intent.putExtra("KEY_FALLBACK_TEXT", text);
						}
						else if (ext.id.equals("dorrotro.showWhenLocked"))
						{
							intent.putExtra("KEY_SHOW_WHEN_LOCKED", true);
						}
					}
				}

				Logger.d(TAG, "performFPSAuthenticator: Starting signing operation. ");
				// Reports USER_NOT_ENROLLED without launching the activity.
				if(isUserEnrolled() == EnrollState.NOT_ENROLLED) {
					result.Result = RESULT.USER_NOT_ENROLLED;
				} else {
					// ActivityStarter receives the intent, the callback object carrying the
					// signature, and 60000 as its wait limit.
					FpMatcher.ActivityStarterResult started = (FpMatcher.ActivityStarterResult) ActivityStarter.startActivityForResult(context, intent, activityParams, 60000);
					// No result, for example after the wait runs out, keeps the ERRORAUTH result.
					if (started != null) {
						result = started;
					}

					if(result.Result != RESULT.SUCCESS || result.cryptoObject == null)
					{
						Logger.e(TAG, "performFPSAuthenticator: Fp Authenticate operation failed");
					}
				}

			}
			catch (Exception e)
			{
				Logger.e(TAG, "Exception in perform FPS Authentication", e);
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Logger.i("onPostExecute", "auth FPS");
			// Releasing the permit wakes performFpsAction; this runs after doInBackground returns,
			// so lastResult is already set.
			authSemaphore.release();

			super.onPostExecute(result);
		}
	}

	/**
	 * Callback for the system fingerprint listen started in performFpsAction. It also carries the
	 * signature set in performFpsAuthentication and is handed to ActivityStarter.
	 */
	public static class ActivityParams extends  FingerprintManager.AuthenticationCallback
	{
		Signature signature;
		boolean lockedOut = false;

		@Override
		public void onAuthenticationError(int errorCode, CharSequence errString)
		{
			Logger.e(TAG, "onAuthenticationError: " + errorCode + ", " + errString);

			// The permanent lockout code counts as lockout only above Android N; each error
			// overwrites lockedOut, so a later non-lockout error clears it.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N)
			{
				lockedOut = (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
						|| errorCode == FINGERPRINT_ERROR_LOCKOUT_PERMANENT);
			}
			else
			{
				lockedOut = (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT);
			}
		}
	}

	public static class ActivityStarterResult
	{
		public RESULT Result;
		/**
		 * Read as the authenticated crypto object when KSMatcherOutParams is built; it stays null
		 * in the default ERRORAUTH result.
		 */
		FingerprintManager.CryptoObject cryptoObject;
	}

	public FpMatcher(Context context, ProtocolType protocolType)
	{
		this.context = context;
	}
}
