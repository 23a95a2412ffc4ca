package com.mellarel.security.mobileaccess;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Creates the services through which the SDK, and the application, talk to the cloud.
 */
public class NetworkServiceFactory {
    /**
     * The timeout used when none is given, the same as the application's default request timeout.
     */
    private static final int DEFAULT_TIMEOUT_SECS = 60;

    NetworkServiceFactory(@NonNull Context context, @NonNull CloudTlsValidationMode cloudTlsValidationMode) {
    }

    /**
     * A service without a token and with the default timeout.
     */
    @NonNull
    public NetworkService create() {
        return create(DEFAULT_TIMEOUT_SECS);
    }

    /**
     * A service without a token.
     */
    @NonNull
    public NetworkService create(int timeoutSecs) {
        return new DefaultNetworkService(null, timeoutSecs);
    }

    /**
     * A service that sends the token with every request.
     */
    @NonNull
    public NetworkService create(@NonNull Jwt jwt, int timeoutSecs) {
        return new DefaultNetworkService(jwt, timeoutSecs);
    }
}
