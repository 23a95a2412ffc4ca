/*
 * Describes a fingerprint authenticator. The constructor registers three AAID entries in the
 * inherited map, keyed by label. The overrides name the selector and matcher classes, the resource
 * IDs for its icon and text, and the verification flags it claims. Unlike the base defaults, it
 * reports a custom transaction UI, TEE matcher protection and an AK-managed matcher.
 */
package com.dorrotro.android.client.asm.descriptor.fps;

import android.content.Context;

import com.dorrotro.android.client.asm.akselector.fps.FpAkSelector;
import com.dorrotro.android.client.asm.api.AuthenticatorInfo;
import com.dorrotro.android.client.asm.authui.fps.FpMatcher;
import com.dorrotro.android.client.asm.authui.fps.R;
import com.dorrotro.android.client.asm.sdk.IAKSelector;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IMatcher;

import java.util.ArrayList;
import java.util.EnumSet;

public class FpAuthDescriptor extends IAuthenticatorDescriptor {

    public FpAuthDescriptor(Context context) {
        super();
        AAIDInfo aaid_info;

        // Each entry gets a fresh AAIDInfo; reusing one object would leave all three map keys
        // pointing at the last values written.
        aaid_info = new AAIDInfo();
        aaid_info.aaid = "4e4e#4010";
        aaid_info.label = "NNL_KS_UAF";
        // The map is keyed by label, so putting a label that is already present replaces that
        // entry instead of adding a new one.
        mAAIDInfoList.put(aaid_info.label, aaid_info);

        aaid_info = new AAIDInfo();
        aaid_info.aaid = "4e4e#4013";
        aaid_info.label = "NNL_KS_SFT_UAF";
        mAAIDInfoList.put(aaid_info.label, aaid_info);

        aaid_info = new AAIDInfo();
        aaid_info.aaid = "4e4e#4018";
        aaid_info.label = "NNL_KS_RSA_UAF";
        mAAIDInfoList.put(aaid_info.label, aaid_info);
    }

    @Override
    public Class<? extends IAKSelector> getAuthenticatorSelectorClass() {
        return FpAkSelector.class;
    }

    @Override
    public Class<? extends IMatcher> getMatcherClass() {
        return FpMatcher.class;
    }

    @Override
    public int getIcon() {
        return R.drawable.nnl_asm_native_fps_launcher_icon;
    }

    @Override
    public int getDescription() {
        return R.string.nnl_asm_native_fps_description;
    }

    @Override
    public int getTitle() {
        return R.string.nnl_asm_native_fps_title;
    }

    @Override
    public EnumSet<AuthenticatorInfo.UserVerification> getUserVerification() {
        // EnumSet.of builds a new set on every call, so a caller can change the result without
        // affecting later calls.
        return EnumSet.of(AuthenticatorInfo.UserVerification.USER_VERIFY_PRESENCE, AuthenticatorInfo.UserVerification.USER_VERIFY_FINGERPRINT);
    }

    @Override
    public TransactionUI getTransactionUIType() {
        // Overrides the base default of Default; matcher protection and the AK-managed flag below
        // likewise override base defaults.
        return TransactionUI.Custom;
    }

    @Override
    public AuthenticatorInfo.MatcherProtection getMatcherProtection() {
        return AuthenticatorInfo.MatcherProtection.MATCHER_PROTECTION_TEE;
    }

    @Override
    public ArrayList<String> getExtensionProcessors() {
        return null;
    }

    @Override
    public boolean isAKManagedMatcher() {
        return true;
    }
}
