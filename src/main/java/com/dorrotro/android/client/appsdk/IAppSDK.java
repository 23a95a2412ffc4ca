package com.dorrotro.android.client.appsdk;

import android.app.Activity;
import android.content.Context;

/**
 * A protocol's side of the App SDK: it hands the relying party's messages to a FIDO client and
 * returns the client's answers. init and process block, so they run off the main thread.
 */
public interface IAppSDK {

    /**
     * Where the FIDO client runs: in this app, or in another app reached over AIDL or intents.
     */
    enum ClientLocation {
        LOCAL_CLIENT,
        REMOTE_CLIENT
    }

    /**
     * Thrown when process is called before a successful init.
     */
    class InitNotCalledException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public InitNotCalledException() {
            super("init must be called before process");
        }
    }

    ProtocolType getProtocolType();

    ResultType init(Context context);

    FidoOut process(FidoIn request);

    ResultType notifyResponse(String response);

    void cancel();

    /**
     * Whether the client could authenticate for the given account (a check-policy request).
     */
    ResultType checkAuthPossible(Activity callerActivity, String accountId);
}
