/*
 * Receives the outcome of one request: a response, an error, or the request's removal.
 */
package com.dorrotro.android.client.commlib;

/**
 * Callback for the answer to an ICommunicationClient request.
 */
public interface ICommunicationClientResponse {

    void onResponse(String intent, Object data);

    void onError(String error);

    void onRemoveRequest();
}
