/*
 * Builds an ASM and adds one authenticator for each descriptor class named in DESCRIPTORS, in
 * array order. Each descriptor is loaded by reflection, wrapped in an AuthenticatorCore and
 * initialized with the context, so an authenticator reaches the ASM only after initialize returns.
 */
package com.dorrotro.android.client.asm.core.uaf;

import android.content.Context;

import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.uaf.asm.ASM;

/**
 * Builds the ASM with one AuthenticatorCore for each authenticator descriptor of this application.
 * An authenticator that cannot be initialized on this device (for example fingerprint without a
 * sensor) is left out, so it is not offered by GetInfo.
 */
public class AsmFactory {
    private static final String TAG = AsmFactory.class.getSimpleName();

    /**
     * Descriptor classes, loaded by name with a (Context) constructor. The order gives the
     * authenticator indexes.
     */
    private static final String[] DESCRIPTORS = {
            "com.dorrotro.android.client.asm.descriptor.pin.pinAuthDescriptor",
            "com.dorrotro.android.client.asm.descriptor.fps.FpAuthDescriptor"
    };

    public static ASM createAsmInstance(Context context) {
        ASM asm = new ASM(context);

        for (String className : DESCRIPTORS) {
            // An exception anywhere in one entry, from a missing class to a failing initialize,
            // only logs a warning and skips that entry, so the ASM may come back with fewer
            // authenticators or none at all.
            try {
                IAuthenticatorDescriptor descriptor = (IAuthenticatorDescriptor) Class.forName(className)
                        .getConstructor(Context.class).newInstance(context);
                AuthenticatorCore authenticator = new AuthenticatorCore(descriptor);
                authenticator.initialize(context);
                asm.addAuthenticator(authenticator);
            } catch (Exception e) {
                Logger.w(TAG, "Authenticator " + className + " is not available", e);
            }
        }

        return asm;
    }
}
