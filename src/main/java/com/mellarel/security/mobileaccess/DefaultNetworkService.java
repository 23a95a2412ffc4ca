/*
 * Performs JSON HTTP requests for the NetworkService calls. get, post and delete all funnel into
 * request, which builds a cold Observable: it opens a connection, sends the optional JSON body,
 * and turns the status code and any JSON body into a JsonHttpResponse. Nothing runs until
 * subscription, and then it runs on the io scheduler, so each subscription issues its own request.
 * The bearer token, timeout and socket factory are fixed at construction and shared by every
 * request.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * NetworkService over HttpURLConnection. Requests run on the io scheduler; HTTPS trusts what the
 * socket factory trusts.
 */
class DefaultNetworkService implements NetworkService {
    /**
     * When null, requests go out with no Authorization header.
     */
    @Nullable private final Jwt mJwt;
    /**
     * Seconds, used for both the connect and read timeouts after conversion to milliseconds; for
     * example 30 gives 30000 ms. Zero makes HttpURLConnection wait without limit.
     */
    private final int mTimeoutSecs;
    /**
     * Applied only when the URI yields an HttpsURLConnection; plain http requests ignore it.
     */
    @NonNull private final SSLSocketFactory mSslSocketFactory;

    DefaultNetworkService(@Nullable Jwt jwt, int timeoutSecs, @NonNull SSLSocketFactory sslSocketFactory) {
        mJwt = jwt;
        mTimeoutSecs = timeoutSecs;
        mSslSocketFactory = sslSocketFactory;
    }

    @NonNull
    @Override
    public Observable<JsonHttpResponse> get(@NonNull URI uri) {
        return request("GET", uri, null);
    }

    @NonNull
    @Override
    public Observable<JsonHttpResponse> post(@NonNull URI uri, @NonNull JSONObject body) {
        return request("POST", uri, body);
    }

    @NonNull
    @Override
    public Observable<JsonHttpResponse> delete(@NonNull URI uri) {
        return request("DELETE", uri, null);
    }

    @NonNull
    private Observable<JsonHttpResponse> request(@NonNull String method, @NonNull URI uri, @Nullable JSONObject body) {
        // fromCallable defers the whole exchange to subscription and passes any thrown exception
        // to onError, whether from the URL, the IO or JSON parsing.
        return Observable.fromCallable(() -> {
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            try {
                if (connection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(mSslSocketFactory);
                }
                connection.setRequestMethod(method);
                connection.setConnectTimeout(mTimeoutSecs * 1000);
                connection.setReadTimeout(mTimeoutSecs * 1000);
                connection.setRequestProperty("Accept", "application/json");
                if (mJwt != null) {
                    connection.setRequestProperty("Authorization", "Bearer " + mJwt.getToken());
                }
                if (body != null) {
                    // setDoOutput must come before getOutputStream, which HttpURLConnection
                    // refuses on a connection not marked for output.
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // Try-with-resources closes the stream, so the whole body is written before
                    // getResponseCode reads the reply.
                    try (OutputStream outputStream = connection.getOutputStream()) {
                        outputStream.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }

                // Blocks until the server answers or the read timeout expires.
                int statusCode = connection.getResponseCode();
                // Error statuses carry their body in the error stream. Only a JSON body is
                // parsed; any other body (or none) gives a null json.
                InputStream inputStream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
                String contentType = connection.getContentType();
                JSONObject json = null;
                if (inputStream != null) {
                    String text = readText(inputStream);
                    // A blank JSON body gives a null json rather than a parse error. A JSON text
                    // that is not an object, such as an array, makes the JSONObject constructor
                    // throw, and the Observable errors.
                    if (contentType != null && contentType.contains("json") && !text.trim().isEmpty()) {
                        json = new JSONObject(text);
                    }
                }
                return new JsonHttpResponse(statusCode, json);
            } finally {
                // Releases the connection whether the exchange returned or threw.
                connection.disconnect();
            }
        }).subscribeOn(Schedulers.io());
    }

    @NonNull
    private static String readText(@NonNull InputStream inputStream) throws IOException {
        // Takes over the stream and closes it once it is fully read. The body is gathered in
        // memory in 4096-byte chunks and decoded as UTF-8, whatever charset the Content-Type
        // names.
        try (InputStream stream = inputStream) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
