/*
 * A checked exception carrying a FidoResult. Its message joins the result and the text; for
 * example CANCELED with "user" gives "CANCELED : user".
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * A FIDO registration or authentication did not succeed.
 */
public class FidoAuthenticationException extends Exception
{
    @NonNull
    private final FidoResult mResult;

    FidoAuthenticationException(@NonNull FidoResult result, String message)
    {
        super(result + " : " + message);
        mResult = result;
    }

    @NonNull
    public FidoResult getResult()
    {
        return mResult;
    }
}
