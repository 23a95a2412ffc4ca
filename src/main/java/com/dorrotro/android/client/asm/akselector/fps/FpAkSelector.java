package com.dorrotro.android.client.asm.akselector.fps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.dorrotro.android.client.asm.akselector.generic.GenericAKSelector;
import com.dorrotro.android.client.asm.authenticator.KSUtils;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.ProtocolType;
import com.dorrotro.android.client.utils.Logger;

/**
 * Loads the {@link GenericAKSelector} in order to initialize the KS based on FP Matcher
 */
public class FpAkSelector extends GenericAKSelector implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String logTag = FpAkSelector.class.getSimpleName();

    /**
     * Constructor. Initializes the KS.
     * @param context the context
     * @param protocolType {@link ProtocolType} type
     * @param authenticatorDescriptor the authenticator's descriptor
     * @param matcher the Matcher to be passed to the KS
     */
    public FpAkSelector(Context context, ProtocolType protocolType, IAuthenticatorDescriptor authenticatorDescriptor, IMatcher matcher) {
        // Below API 23 init is never called, so the kernel and AAID info stay null and
        // getAuthenticatorKernel returns null; callers see this as a disabled ASM.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Logger.w(logTag, "Android version should be Marshmallow or above, disabling the ASM");
            return;
        }

        // A missing service or missing fingerprint hardware leaves the selector uninitialised, the
        // same as the version check.
        FingerprintManager fm = context.getSystemService(FingerprintManager.class);
        if (fm == null || !fm.isHardwareDetected()) {
            Logger.w(logTag, "Fingerprint hardware not detected, disabling the ASM");
            return;
        }

        init(context, protocolType, authenticatorDescriptor, matcher, KSUtils.AkMode.FP);
    }

    /**
     * Only request code 0 with a granted first result counts as granted, and an empty grantResults
     * counts as denied. Either way the callback only logs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Logger.d(logTag,"FPS permission granted, performing authentication");
        } else {
            Logger.d(logTag,"FPS permission not granted");
        }
    }
}
