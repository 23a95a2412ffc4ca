/*
 * Defines a request transport. sendRequest returns an id and answers later through
 * ICommunicationClientResponse, while postRequest sends without any answer. The id from
 * sendRequest is what removeRequest and waitForResponse take.
 */
package com.dorrotro.android.client.commlib;

/**
 * Transport to a FIDO service module (a UAF client reached over AIDL, intents or in this
 * process).
 */
public interface ICommunicationClient {

    /**
     * Sends a request; the answer arrives through the callback.
     *
     * @param serviceModule name of the module the request is for
     * @param serviceType   type of service asked for, may be null
     * @param data          the request (an Intent for the UAF transports)
     * @param callback      receives the response
     * @return an id for the request
     */
    long sendRequest(String serviceModule, String serviceType, Object data, ICommunicationClientResponse callback);

    /**
     * Sends a request that expects no answer.
     */
    void postRequest(String serviceModule, String serviceType, Object data);

    void removeRequest(long requestId);

    void waitForResponse(long requestId);

    /**
     * Package names of the modules this transport can reach.
     */
    String[] getServiceModuleList(String serviceModule);
}
