/*
 * Builds one TLS context at construction that trusts only the bundled certificate authority, and
 * hands its socket factory to every network service it creates. The three create overloads differ
 * only in whether a token is attached and which timeout is used. All of them share the same trust
 * setup.
 */
package com.mellarel.security.mobileaccess;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Creates the services through which the SDK, and the application, talk to the cloud.
 */
public class NetworkServiceFactory {
    /**
     * The timeout used when none is given, the same as the application's default request timeout.
     */
    static final int DEFAULT_TIMEOUT_SECS = 60;

    /**
     * Initialised once in the constructor; each new service gets a socket factory from it.
     */
    @NonNull private final SSLContext mSslContext;

    /**
     * GALLAGHER_CERTIFICATE_REQUIRED: the cloud's certificate must come from its certificate
     * authority, shipped as R.raw.cloud_ca; the system's authorities are not trusted.
     */
    NetworkServiceFactory(@NonNull Context context, @NonNull CloudTlsValidationMode cloudTlsValidationMode) {
        try (InputStream input = context.getResources().openRawResource(R.raw.cloud_ca)) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null makes an empty keystore, so the bundled certificate is its only
            // entry.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("cloud_ca", CertificateFactory.getInstance("X.509").generateCertificate(input));
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            mSslContext = SSLContext.getInstance("TLS");
            // With no key managers, no client certificate is offered; a null random source lets
            // the platform choose its default.
            mSslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        } catch (IOException | GeneralSecurityException e) {
            // Any failure to read or parse the resource stops construction, so no factory exists
            // without its trust store.
            throw new FatalError("The cloud's certificate authority could not be loaded", e);
        }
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
        return new DefaultNetworkService(null, timeoutSecs, mSslContext.getSocketFactory());
    }

    /**
     * A service that sends the token with every request.
     */
    @NonNull
    public NetworkService create(@NonNull Jwt jwt, int timeoutSecs) {
        return new DefaultNetworkService(jwt, timeoutSecs, mSslContext.getSocketFactory());
    }
}
