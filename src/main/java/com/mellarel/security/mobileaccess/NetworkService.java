/*
 * Contract for the cloud transport. A non-success status is delivered as a normal emission rather
 * than an error, so callers must check the status of each response themselves.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

import org.json.JSONObject;

import java.net.URI;

import rx.Observable;

/**
 * Makes JSON requests to the cloud. Each call returns a cold Observable that makes the request
 * when subscribed and emits the response whatever its status code; network failures arrive as
 * errors.
 */
public interface NetworkService {
    @NonNull
    Observable<JsonHttpResponse> get(@NonNull URI uri);

    @NonNull
    Observable<JsonHttpResponse> post(@NonNull URI uri, @NonNull JSONObject body);

    @NonNull
    Observable<JsonHttpResponse> delete(@NonNull URI uri);
}
