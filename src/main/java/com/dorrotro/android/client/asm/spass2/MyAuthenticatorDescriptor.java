/*
 * Describes the Samsung Pass fingerprint authenticator to the ASM SDK: its selector and matcher
 * classes, icon, texts, verification methods and transaction UI type. The first instance in a
 * process launches SamsungSSActivity in Spass-check mode and records the outcome in static flags.
 * Every later instance and getTransactionUIType reuse those flags. The AAID is registered only
 * when that check succeeded.
 */
package com.dorrotro.android.client.asm.spass2;

import android.content.Context;
import android.content.Intent;

import com.dorrotro.android.client.asm.akselector.generic.GenericAKSelector;
import com.dorrotro.android.client.asm.api.AuthenticatorInfo;
import com.dorrotro.android.client.asm.sdk.IAKSelector;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.utils.ActivityStarter;
import com.dorrotro.android.client.utils.Logger;

import java.util.EnumSet;

/**
 * IAuthenticatorDescriptor for the Samsung Pass fingerprint authenticator. */
@SuppressWarnings("NonConstantFieldWithUpperCaseName")
public class MyAuthenticatorDescriptor extends IAuthenticatorDescriptor {

    final private static String TAG = MyAuthenticatorDescriptor.class.getSimpleName();

    /**
     * Static, so the check runs once per process; it is marked done before the activity starts, so
     * a failed check is never retried.
     */
    private static boolean m_bCheckedSpass = false;
    private static boolean m_bSpassOK = false;
    private static boolean m_bIsTransactionShownByAuthUI = false;


    public MyAuthenticatorDescriptor(Context context) {
        if( !m_bCheckedSpass ) {
            m_bCheckedSpass = true;
            Intent intents = new Intent(context, SamsungSSActivity.class);
            intents.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intents.putExtra(SamsungUIActivityBase.UI_ID, SamsungUIActivityBase.UI_ID_SPASSCHECK);
            FpSamsung.ActivityStarterResult result = (FpSamsung.ActivityStarterResult) ActivityStarter.startActivityForResult(context, intents, null, 60000);

            // With SamsungUIActivityBase as shown, SPASSOK is sent only together with the
            // customized-dialog marker, so this flag and m_bIsTransactionShownByAuthUI end up
            // equal.
            m_bSpassOK = (result != null) && (result.Result == SamsungUIActivityBase.SPASSOK);

            // if result.Data is DEVICE_FINGERPRINT_CUSTOMIZED_DIALOG, the transaction is shown by the sdk ui.
            m_bIsTransactionShownByAuthUI = ((result != null) && result.Data.equals("DEVICE_FINGERPRINT_CUSTOMIZED_DIALOG"));
        }

        if(!m_bSpassOK) {
            Logger.e(TAG, "MyAuthenticatorDescriptor could not initialize SPass");
            // Without Spass this instance adds no AAID to mAAIDInfoList.
            return;
        }

        AAIDInfo info = new AAIDInfo();
        info.aaid = "4e4e#4011";
        info.label = "NNL_KS_UAF";
        // The list is keyed by label.
        mAAIDInfoList.put(info.label, info);
    }

    @Override
    public Class<? extends IAKSelector> getAuthenticatorSelectorClass() {
        return GenericAKSelector.class;
    }

    @Override
	public Class<? extends IMatcher> getMatcherClass() {
		return FpSamsungSS.class;
	}

    @Override
    public int getIcon()
    {
        return R.drawable.nnl_asm_spass2_fpsamsung_icon;
    }

    @Override
    public int getDescription()
    {
        return R.string.nnl_asm_spass2_my_description;
    }

    @Override
    public int getTitle()
    {
        return R.string.nnl_asm_spass2_my_title;
    }

    @Override
    public java.util.EnumSet<AuthenticatorInfo.UserVerification> getUserVerification() {
        return EnumSet.of(AuthenticatorInfo.UserVerification.USER_VERIFY_PRESENCE, AuthenticatorInfo.UserVerification.USER_VERIFY_FINGERPRINT);
    }

    @Override
    public TransactionUI getTransactionUIType() {
        // Custom means the Samsung dialog itself shows the transaction text, which
        // SamsungSSActivity places in the dialog title.
        if(m_bIsTransactionShownByAuthUI) {
            return TransactionUI.Custom;
        }
        return TransactionUI.Default;
    }
}
