/*
 * Base fingerprint matcher for the Samsung Pass SDK. register and authenticate check the input
 * type, then launch the fingerprint activity through ActivityStarter and block until its
 * ActivityStarterResult arrives. GetInputInfoIntentHelper builds the intent with the UI mode and
 * optional transaction text, and GetInputInfo turns the activity's result code into a matcher
 * RESULT, building a UVT only on success. Registration first checks for an enrolled finger and
 * shows FpActivity when there is none. mActivitycls must hold the activity class before either
 * entry point runs, since the intent is built from it.
 */
package com.dorrotro.android.client.asm.spass2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.ProtocolType;
import com.dorrotro.android.client.asm.sdk.UVTMatcherInParams;
import com.dorrotro.android.client.asm.sdk.UVTMatcherOutParams;
import com.dorrotro.android.client.utils.ActivityStarter;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.uaf.UVTHelper;
import com.samsung.android.sdk.pass.SpassFingerprint;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

abstract class FpSamsung implements IMatcher {
    private final static String TAG = FpSamsung.class.getName();

    private final SpassFingerprint mFingerprint;
    private final Context mContext;
    Class<? extends Activity> mActivitycls;

    @SuppressWarnings("unused")
	FpSamsung(Context pContext, ProtocolType pType) {
        mContext = pContext;
		mFingerprint = new SpassFingerprint(mContext);
	}

    @Override
    public boolean isUserIDValid(byte[] userID) {
        // Accepts only user IDs of exactly 32 bytes; a 16-byte or 33-byte ID returns false.
        return userID.length == 32;
    }

    /**
     * Get the current enroll state of the authenticator
     *
     * @return EnrollState.ENROLLED / EnrollState.NOT_ENROLLED
     */
    @Override
    public EnrollState isUserEnrolled() {
        if (mFingerprint.hasRegisteredFinger()) {
			return EnrollState.ENROLLED;
		} else {
			return EnrollState.NOT_ENROLLED;
		}
	}

    /**
     * Enumerate every class we expect to see on method calls as Parameter.
     * 
     * @return MatcherDefinedParamsClassList
     */
    @Override
    public MatcherDefinedParamsClassList getMatcherDefinedParamsClassList() {
        return new MatcherDefinedParamsClassList(UVTMatcherInParams.class,
                                                 UVTMatcherOutParams.class,
                                                 MatcherSettingsInParams.class,
                                                 MatcherSettingsOutParams.class);
    }

    @Override
    public void cancel() {
    }

    @Override
    public MatcherOutParams register(MatcherInParams inParams) {
        if (inParams instanceof UVTMatcherInParams == false) {
            Logger.e(TAG, "Invalid input params, expected UVTMatcherInParams");
            return new UVTMatcherOutParams( RESULT.ERRORAUTH, null, null, null);
        }

        if (isUserEnrolled() == EnrollState.NOT_ENROLLED) {
			Intent intt = new Intent(mContext, FpActivity.class);
			intt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// FpActivity hands back the RESULT it receives in onCompleted, so register returns
			// that RESULT instead of starting the fingerprint UI.
			RESULT authResult = (RESULT) ActivityStarter.startActivityForResult(mContext, intt, null, 60000);
			// no result counts as an error
			if (authResult == null)
				authResult = RESULT.ERRORAUTH;
			
			return new UVTMatcherOutParams( authResult, null, null, null);
		}
        
		// With a finger already enrolled, registration runs the same identification as
		// authenticate; it differs only in UI_ID_CREATEPIN, which picks the registration header
		// text.
		return GetInputInfo( SamsungUIActivityBase.UI_ID_CREATEPIN, (UVTMatcherInParams)inParams );
    }

	@Override
	public MatcherOutParams authenticate(MatcherInParams inParams) {
        if (inParams instanceof UVTMatcherInParams == false) {
            Logger.e(TAG, "Invalid input params, expected UVTMatcherInParams");
            return new UVTMatcherOutParams( RESULT.ERRORAUTH, null, null, null);
        }

        return GetInputInfo( SamsungUIActivityBase.UI_ID_PIN, (UVTMatcherInParams)inParams );
	}
		


    /**
     * Runs the fingerprint UI activity and maps its result code to a matcher result.
     * On success the UVT carries the SHA-256 hash of the returned fingerprint ID as UVI.
     */
    private MatcherOutParams GetInputInfo(int nTypeUI, UVTMatcherInParams params ){

        Intent intent = GetInputInfoIntentHelper(nTypeUI, params, mActivitycls);

        // Blocks until the activity reports through NotifyCaller; params travel as the incoming
        // data that SamsungUIActivityBase reads back as mMatcherInParams.
        ActivityStarterResult result = (ActivityStarterResult)ActivityStarter.startActivityForResult(mContext, intent, params, 60000);
        RESULT matcherResult;
        if (result != null) {
            int nReturnCode = result.Result;
            // For example, identify status 4 makes SamsungSSActivity send CANCELED (16), which
            // becomes RESULT.CANCEL, while codes without a case, such as PROCESS_FIDO_ERROR, fall
            // to ERRORAUTH.
            switch(nReturnCode){
                case SamsungUIActivityBase.SPASSOK:
                    matcherResult = RESULT.SUCCESS;
                    break;
                case SamsungUIActivityBase.CHANGE_TOKEN:
                    matcherResult = RESULT.CHANGE_AUTHENTICATOR;
                    break;
                case SamsungUIActivityBase.CANCELED:
                    matcherResult = RESULT.CANCEL;
                    break;
                case SamsungUIActivityBase.NO_MORE_ATTEMPTS:
                    matcherResult = RESULT.TOOMANYATTEMPTS;
                    break;
                default:
                    matcherResult = RESULT.ERRORAUTH;
                    break;
            }
		}
        else {
            matcherResult = RESULT.ERRORAUTH;
        }

		if (matcherResult != RESULT.SUCCESS)
			return new UVTMatcherOutParams( matcherResult, null, null, null);

        // Reaching here means result is non-null and reported SPASSOK; the UVT is bound to the
        // request's AAID and final challenge.
        UVTHelper uvtHelper = new UVTHelper(params.getAAID(), params.getFinalChallenge());
        // Data is the fingerprint's unique ID string; NotifyCaller turns a null ID into the empty
        // string, which is hashed as well, so only a null Data yields a UVT without UVI.
        if(result.Data != null) {
            MessageDigest sha256;
            try {
                sha256 = MessageDigest.getInstance("SHA256");
                sha256.update(result.Data.getBytes(Charsets.utf8Charset));
                uvtHelper.setUVI(sha256.digest());
            }
            catch (NoSuchAlgorithmException e) {
                Logger.e(TAG, "Can't hash UVI", e);
                return new UVTMatcherOutParams( RESULT.ERRORAUTH, null, null, null);
            }
        }
        return new UVTMatcherOutParams( RESULT.SUCCESS, null, null, uvtHelper.createUVT());
    }

    private Intent GetInputInfoIntentHelper(int nTypeUI, UVTMatcherInParams params, Class<?> activityClass)
    {
        Intent intent = new Intent(mContext, activityClass);
        // NEW_TASK is needed because mContext need not be an Activity; CLEAR_TOP removes
        // activities above an existing instance of the target in its task.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        intent.addFlags(flags);

        // input parameter
        intent.putExtra(SamsungUIActivityBase.UI_ID, nTypeUI);
        intent.putExtra(SamsungSSActivity.CUSTOM_UI, params.getCustomUI());

        String transText = params.getTransText();
        // Sent only when present: SamsungUIActivityBase turns UI_ID_PIN plus this text into
        // UI_ID_TRANS, so authenticate shows the text before the transaction prompt, while
        // register ignores it.
        if(transText != null) {
            intent.putExtra(SamsungUIActivityBase.TRANS_TEXT, transText);
        }
		
        return intent;
    }

    @Override
    public MatcherSettingsOutParams settings(MatcherSettingsInParams pInParams) {
        return null;
    }

	/**
	 * Value passed to ActivityStarter.setResult by the fingerprint activities: Result holds a
	 * SamsungUIActivityBase result code, or 0 when the Spass check fails, and Data holds the
	 * unique ID or the check marker, never null when built by NotifyCaller.
	 */
	static class ActivityStarterResult {
		String Data;
		int Result;
	}
}
