/*
 * Wraps the single decision a Salto lock returned. The decision is set once by the package-private
 * constructor and is never null.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

public class SaltoAccessResult
{
    @NonNull
    private final SaltoAccessDecision mSaltoAccessDecision;

    SaltoAccessResult(@NonNull SaltoAccessDecision saltoAccessDecision)
    {
        mSaltoAccessDecision = saltoAccessDecision;
    }

    @NonNull
    public SaltoAccessDecision getSaltoAccessDecision()
    {
        return mSaltoAccessDecision;
    }
}
