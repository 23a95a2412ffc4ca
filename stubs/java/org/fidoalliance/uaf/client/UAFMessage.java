/*
 * Stand-in for the FIDO Alliance UAF client API type org.fidoalliance.uaf.client.UAFMessage, the
 * UAFMessage dictionary of the FIDO UAF Application API and Transport Binding specification,
 * packaged in no library. It travels as JSON in the "message" extra of the FIDO intents.
 */
package org.fidoalliance.uaf.client;

public class UAFMessage {
    /** The UAF protocol message: a JSON array of UAF requests or responses. */
    public String uafProtocolMessage;
    /** Data for the client from the relying party's application, or null. */
    public String additionalData;
}
