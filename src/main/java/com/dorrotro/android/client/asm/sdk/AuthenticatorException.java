/*
 * Checked exception for authenticator errors that can carry a StatusCode, so a caller can tell a
 * disconnect from a general failure through getStatusCode().
 */
package com.dorrotro.android.client.asm.sdk;

public class AuthenticatorException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public static enum StatusCode {
    	FAILURE,
    	AUTHENTICATOR_DISCONNECTED
    }

    private StatusCode mStatusCode = StatusCode.FAILURE; 
    
    public AuthenticatorException() {
        super();
    }
    
    public AuthenticatorException(String detailMessage) {
        super(detailMessage);
    }
    
    public AuthenticatorException(Throwable throwable) {
        super(throwable);
    }
    
    public AuthenticatorException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
    
    /**
     * Uses the constant name as the message, for example AUTHENTICATOR_DISCONNECTED; only this
     * constructor sets a code, and the others keep FAILURE.
     */
    public AuthenticatorException(StatusCode status) {
        super(status.toString());
        mStatusCode = status;
    }
    
    public StatusCode getStatusCode() {
    	return mStatusCode;
    }
}
