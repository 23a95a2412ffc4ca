/*
 * Stand-in for the FIDO Alliance UAF client API type org.fidoalliance.intent.api.UAFIntentType,
 * defined in the FIDO UAF Application API and Transport Binding specification (Android intent
 * binding) and packaged in no library. Its names are the values of the "UAFIntentType" extra of
 * the org.fidoalliance.intent.FIDO_OPERATION intents.
 */
package org.fidoalliance.intent.api;

public enum UAFIntentType {
    /** Asks the client for its discovery data. */
    DISCOVER,
    /** Answer to DISCOVER, with the "discoveryData" extra. */
    DISCOVER_RESULT,
    /** Asks whether the client could process the UAF message in "message". */
    CHECK_POLICY,
    /** Answer to CHECK_POLICY. */
    CHECK_POLICY_RESULT,
    /** Asks the client to process the UAF message in "message". */
    UAF_OPERATION,
    /** Answer to UAF_OPERATION, with the response UAF message in "message". */
    UAF_OPERATION_RESULT,
    /** Tells the client the server's verdict on a UAF_OPERATION response. */
    UAF_OPERATION_COMPLETION_STATUS
}
