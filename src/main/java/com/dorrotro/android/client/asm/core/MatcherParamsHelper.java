/*
 * Chooses one of three matcher modes for an authenticator and builds the matcher input that fits
 * that mode. The result of getMatcherType is the first argument of createMatcherInParams, where it
 * picks between a UVT input that also carries the caller activity and the plain common input.
 * Settings input carries only the anti-hammering callback and the AAID.
 */
package com.dorrotro.android.client.asm.core;

import android.app.Activity;

import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.UVTMatcherInParams;
import com.dorrotro.android.client.asm.sdk.UVTMatcherOutParams;

/**
 * Decides how an authenticator's user verification runs and builds the matcher parameters for it.
 */
public class MatcherParamsHelper {

    public enum AuthenticatorMatcherType {
        /**
         * The authenticator kernel runs the user verification itself (through its crypto layer).
         */
        MATCHER_TYPE_AKMANAGED,
        /**
         * The ASM runs the matcher, which answers with a user verification token for the kernel.
         */
        MATCHER_TYPE_UVT,
        /**
         * The ASM runs the matcher and only its result is used.
         */
        MATCHER_TYPE_GENERIC
    }

    /**
     * A roaming authenticator verifies the user on its own device, like an AK-managed matcher.
     */
    public static AuthenticatorMatcherType getMatcherType(boolean akManaged, boolean roaming, IMatcher matcher) {
        // The flags are checked before the matcher, so when either flag is set the matcher is
        // never dereferenced and may be null.
        if (akManaged || roaming) {
            return AuthenticatorMatcherType.MATCHER_TYPE_AKMANAGED;
        }
        // The test uses the output class the matcher declares, not a produced result.
        // UVTMatcherOutParams or any subclass of it means UVT, and every other class falls back to
        // GENERIC.
        if (UVTMatcherOutParams.class.isAssignableFrom(matcher.getMatcherDefinedParamsClassList().getMatcherOutParamsClass())) {
            return AuthenticatorMatcherType.MATCHER_TYPE_UVT;
        }
        return AuthenticatorMatcherType.MATCHER_TYPE_GENERIC;
    }

    public static IMatcher.MatcherInParams createMatcherInParams(AuthenticatorMatcherType matcherType,
                                                                 GetInfoParams getInfoParams,
                                                                 byte[] finalChallenge,
                                                                 IMatcher.IAntiHammeringCallback antiHammeringCallback,
                                                                 String aaid,
                                                                 Activity callerActivity,
                                                                 boolean hasRegistrations) {
        // Only the UVT mode receives the caller activity. The AK-managed and generic modes both
        // get the plain MatcherInParams, with the same challenge, callback, AAID and registration
        // flag.
        if (matcherType == AuthenticatorMatcherType.MATCHER_TYPE_UVT) {
            return new UVTMatcherInParams(getInfoParams.getCustomUIJson(), getInfoParams.getTransText(),
                    finalChallenge, antiHammeringCallback, aaid, hasRegistrations, callerActivity);
        }
        return new IMatcher.MatcherInParams(getInfoParams.getCustomUIJson(), getInfoParams.getTransText(),
                finalChallenge, antiHammeringCallback, aaid, hasRegistrations);
    }

    public static IMatcher.MatcherSettingsInParams createMatcherManageInParams(IMatcher matcher,
                                                                              IMatcher.IAntiHammeringCallback antiHammeringCallback,
                                                                              String aaid) {
        return new IMatcher.MatcherSettingsInParams(antiHammeringCallback, aaid);
    }
}
