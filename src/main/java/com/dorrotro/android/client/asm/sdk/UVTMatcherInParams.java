/*
 * Extends the common matcher input with the caller activity; only the UVT branch of
 * MatcherParamsHelper builds this type.
 */
package com.dorrotro.android.client.asm.sdk;

import android.app.Activity;

/**
 * Input of a matcher that answers with a user verification token (UVT).
 */
public class UVTMatcherInParams extends IMatcher.MatcherInParams {

    public UVTMatcherInParams(String customUI, String transText, byte[] challenge,
                              IMatcher.IAntiHammeringCallback antihammeringCallback, String aaid,
                              Boolean hasRegistrations, Activity callerActivity) {
        super(customUI, transText, challenge, antihammeringCallback, aaid, hasRegistrations);
        // The inherited activity field is assigned after super, because the common constructor has
        // no activity parameter.
        mCallerActivity = callerActivity;
    }
}
