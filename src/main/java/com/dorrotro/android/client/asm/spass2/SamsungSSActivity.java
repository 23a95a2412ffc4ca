/*
 * Runs Samsung Pass fingerprint identification inside an activity launched through
 * ActivityStarter. SamsungUIActivityBase.onCreate parses the intent, sets currentUIType and
 * creates mSpass and mFingerprint. This onCreate then picks the dialog header and calls
 * startUIoperation, which reaches startIdentifyImpl either directly or after finger registration.
 * The SDK reports back through onFinished(int), which maps the event status to a result code and
 * calls NotifyCaller; that hands an ActivityStarterResult to the waiting caller and finishes the
 * activity. hasStartedIdentify is shared with the base class: it keeps a single identification
 * running and decides whether a cancel reaches the SDK.
 */
package com.dorrotro.android.client.asm.spass2;

import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;

import com.dorrotro.android.client.utils.Logger;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import java.util.ArrayList;

public class SamsungSSActivity extends SamsungUIActivityBase
        implements Handler.Callback, SpassFingerprint.IdentifyListener, SpassFingerprint.RegisterListener {
    private static final String TAG = SamsungSSActivity.class.getName();
    public final static String FINGER_INDEX_LIST = "FINGER_INDEX_LIST";
    /**
     * Intent extra key that FpSamsung fills from getCustomUI.
     */
    public final static String CUSTOM_UI = "CUSTOM_UI";
    public final static String TRANS_TEXT = "TRANS_TEXT";
    public static final int CUSTOM_DIALOG_NOT_SUPPORTED = 10;
    /**
     * These hold the same values as the SamsungUIActivityBase constants, so callers using either
     * name agree on the UI_ID extra.
     */
    public static final int UI_ID_CREATEPIN = 1;
    public static final int UI_ID_PIN = 2;
    public static final int UI_ID_SPASSCHECK = 4;

    /**
     * Dialog title passed to the SDK by startIdentifyImpl; it stays empty for UI types other than
     * registration, authentication and transaction.
     */
    private String headerText = "";

    /*************************************
     * Activity Lifecycle methods
     *************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i(TAG, "onCreate");
        Logger.i(TAG, "currentUIType -" + currentUIType);

        String headerMessage;
        // currentUIType was already resolved by the base onCreate; for example, UI_ID_PIN with
        // transaction text "Pay 10" arrives here as UI_ID_TRANS and yields the header "Pay 10, "
        // followed by the transaction string.
        switch (currentUIType) {
            case UI_ID_CREATEPIN:
                headerMessage = getString(R.string.nnl_asm_spass2_fpsamsung_main_reg);
                headerText = headerMessage;
                break;
            case UI_ID_PIN:
                headerMessage = getString(R.string.nnl_asm_spass2_fpsamsung_main_auth);
                headerText = headerMessage;
                break;
            case UI_ID_TRANS:
                headerMessage = transText;
                headerMessage += ", " + getString(R.string.nnl_asm_spass2_fpsamsung_main_trans);
                headerText = headerMessage;
                break;
            // the Spass check is answered by the base class, no UI here
            case UI_ID_SPASSCHECK:
                return;
            default:
                break;
        }

        startUIoperation();
    }

    /*************************************
     * methods implementing SpassFingerprint.IdentifyListener
     *************************************/
    @Override
    public void onReady() {
    }

    @Override
    public void onFinished(int eventStatus) {
        // Cleared first, so a later cancelIdentifyOperation does not call cancelIdentify on a
        // finished identification and startIdentify can run again.
        hasStartedIdentify = false;
        Logger.i(TAG, "IdentifyListener.onFinished( status=" + eventStatus + ")");
        String uniqueID = "";

        // Status 0 reports SPASSOK; 4, 8 and 13 report CANCELED; 7, 12, 16, 51 and every other
        // status report NO_MORE_ATTEMPTS.
        switch (eventStatus) {
            case 16:
                NotifyCaller( NO_MORE_ATTEMPTS, null );
                break;
            case 0:
                returnedFingerindex = mFingerprint.getIdentifiedFingerprintIndex();
                Logger.d(TAG, "Identified index: " + returnedFingerindex);

                try {
                    if (mSpass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT_UNIQUE_ID) == true) {

                        try {
                            Logger.i(TAG,"=Fingerprint Unique ID=");
                            // The SparseArray is keyed by finger index, so finger 2 yields the
                            // entry at key 2. A missing array or entry, an unsupported feature or
                            // an IllegalStateException leaves the reported ID empty, while the
                            // result stays SPASSOK.
                            SparseArray indexArray= mFingerprint.getRegisteredFingerprintUniqueID();
                            if (indexArray == null) {
                                Logger.i(TAG,"Registered fingerprint is not existed.");
                            }
                            else {
                                uniqueID = (String)indexArray.get(returnedFingerindex);
                                Logger.i(TAG,"returnedFingerindex "+returnedFingerindex +", Unique ID is "+uniqueID);
                            }
                        } catch (IllegalStateException ise) {
                            Logger.e(TAG,"DEVICE_FINGERPRINT_UNIQUE_ID",ise);
                        }
                    }
                    else{
                        Logger.i(TAG,"To get Fingerprint ID is not supported in the device");
                    }
                }catch(UnsupportedOperationException e) {
                    Logger.i(TAG,"Fingerprint Service is not supported in the device");
                }

                NotifyCaller( SPASSOK, uniqueID );
                break;
            case 12:
                NotifyCaller( NO_MORE_ATTEMPTS, null );
                break;
            case 7:
                NotifyCaller( NO_MORE_ATTEMPTS, null );
                break;
            case 51:
                NotifyCaller( NO_MORE_ATTEMPTS, null );
                break;
            case 4:
            case 8:
            case 13:
                NotifyCaller( CANCELED, null );
                break;

            default:
                NotifyCaller( NO_MORE_ATTEMPTS, null );
                break;
        }
    }

    @Override
    public boolean startIdentifyImpl() {
        Logger.i(TAG, "startIdentify");
        if (mFingerprint != null) {
            // Customization is optional: any failure is logged and identification still starts
            // with the default dialog settings.
            if (mSpass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT_CUSTOMIZED_DIALOG)) {
                try {
                    mFingerprint.setCanceledOnTouchOutside(true);
                    mFingerprint.setDialogBgTransparency(0);
                    mFingerprint.setDialogTitle(headerText, 0);
                    mFingerprint.setDialogIcon("nnl_asm_spass2_fpsamsung_fido_ico_native");
                } catch (Exception e) {
                    Logger.e(TAG, "failed dialog customization", e);
                }
            }

            // When the intent lists finger indexes, identification is limited to those fingers.
            ArrayList<Integer> indexList = getIntent().getIntegerArrayListExtra(FINGER_INDEX_LIST);
            if (indexList != null) {
                mFingerprint.setIntendedFingerprintIndex(indexList);
            }

            mFingerprint.startIdentifyWithDialog(this, this, false);
            Logger.i(TAG, "Fingerprint.startIdentifyWithDialog got called.");
            // The return value becomes hasStartedIdentify in the base startIdentify, so false lets
            // a later call try again.
            return true;
        } else {
            Logger.e(TAG, "Fingerprint.startIdentifyWithDialog didn't get called because mFingerprint is null");
            return false;
        }
    }


    /*************************************
     * listener callback with nothing to do here
     *************************************/
    public void onCompleted() {

    }

}
