package com.dorrotro.android.client.appsdk;

/**
 * The protocols the App SDK speaks.
 */
public enum ProtocolType {
    OSTP,
    UAF;

    /**
     * Thrown when no proxy serves the protocol a message names.
     */
    public static class Exception extends java.lang.Exception {
        private static final long serialVersionUID = 1L;

        public Exception(String message) {
            super(message);
        }
    }
}
