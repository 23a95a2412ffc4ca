/*
 * Describes a PIN authenticator. The constructor registers three AAID entries keyed by label, and
 * the overrides supply the generic selector, the PIN matcher, resource IDs for icon and text, and
 * passcode plus presence verification. It enables settings but keeps the base defaults for
 * transaction UI, software matcher protection, extension processors and AK management.
 */
package com.dorrotro.android.client.asm.descriptor.pin;

import android.content.Context;

import com.dorrotro.android.client.asm.akselector.generic.GenericAKSelector;
import com.dorrotro.android.client.asm.api.AuthenticatorInfo;
import com.dorrotro.android.client.asm.authui.pin.PINMatcher;
import com.dorrotro.android.client.asm.authui.pin.R;
import com.dorrotro.android.client.asm.sdk.IAKSelector;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IMatcher;

import java.util.EnumSet;

public class pinAuthDescriptor extends IAuthenticatorDescriptor {

    public pinAuthDescriptor(Context context) {
        super();
        AAIDInfo aaid_info;
        // A new AAIDInfo is built for each entry so the three map values stay distinct.
        aaid_info = new AAIDInfo();
        aaid_info.aaid = "4e4e#4006";
        aaid_info.label = "NNL_KS_UAF";
        // Labels match those in the fingerprint descriptor, but the AAIDs differ, so each
        // descriptor owns its own map.
        mAAIDInfoList.put(aaid_info.label, aaid_info);

        aaid_info = new AAIDInfo();
        aaid_info.aaid = "4e4e#4015";
        aaid_info.label = "NNL_KS_SFT_UAF";
        mAAIDInfoList.put(aaid_info.label, aaid_info);

        aaid_info = new AAIDInfo();
        aaid_info.aaid = "4e4e#4019";
        aaid_info.label = "NNL_KS_RSA_UAF";
        mAAIDInfoList.put(aaid_info.label, aaid_info);
    }

    @Override
    public Class<? extends IAKSelector> getAuthenticatorSelectorClass() {
        return GenericAKSelector.class;
    }

    @Override
    public Class<? extends IMatcher> getMatcherClass() {
        return PINMatcher.class;
    }

    @Override
    public int getIcon() {
        return R.drawable.nnl_asm_pin_launcher_icon;
    }

    @Override
    public int getDescription() {
        return R.string.nnl_asm_pin_description;
    }

    @Override
    public int getTitle() {
        return R.string.nnl_asm_pin_title;
    }

    @Override
    public EnumSet<AuthenticatorInfo.UserVerification> getUserVerification() {
        return EnumSet.of(AuthenticatorInfo.UserVerification.USER_VERIFY_PRESENCE, AuthenticatorInfo.UserVerification.USER_VERIFY_PASSCODE);
    }

    /**
     * Overrides the base default of false, so this authenticator reports that it has a settings
     * operation.
     */
    @Override
    public boolean hasSettings() {
        return true;
    }

}
