/*
 * Unchecked exception carrying a ResultType, whose message is the result's enum name, followed by
 * " : " and any extra text.
 */
package com.dorrotro.android.client.appsdk;

public class AppSDKException extends RuntimeException {

    private final ResultType mResultType;

    public AppSDKException(ResultType resultType) {
        super(resultType.name());
        mResultType = resultType;
    }

    public AppSDKException(ResultType resultType, String message) {
        super(resultType.name() + " : " + message);
        mResultType = resultType;
    }

    public ResultType getResultType() {
        return mResultType;
    }
}
