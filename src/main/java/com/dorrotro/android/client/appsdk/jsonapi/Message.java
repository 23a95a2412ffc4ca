package com.dorrotro.android.client.appsdk.jsonapi;

import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.appsdk.Extension;

import java.util.List;

/**
 * The envelope exchanged with the server, sent base64url-encoded: the SDK's init message, the
 * server's requests and the SDK's responses.
 */
public class Message {

    public enum OperationID {
        INIT_REG,
        INIT_AUTH,
        INIT_OOB_REG,
        INIT_OOB_AUTH,
        FINISH_REG,
        FINISH_AUTH,
        FINISH_OOB_REG,
        FINISH_OOB_AUTH,
        DELETE_REG
    }

    /**
     * Server data echoed back in the response, and a follow-up operation the server asks for.
     */
    public static class Server {
        /** The name of an OperationID to run next, for example "DELETE_REG". */
        @Expose
        public String newOperation;
        /** The protocol message of that operation. */
        @Expose
        public String protocolMessage;
    }

    @Expose
    public String version;
    /** The name of an OperationID. */
    @Expose
    public String operation;
    /** The protocol of protocolMessage, for example "uaf_1.0". */
    @Expose
    public String protocol;
    @Expose
    public String protocolMessage;
    @Expose
    public String oobData;
    @Expose
    public Sdk sdk;
    @Expose
    public Device device;
    @Expose
    public App app;
    @Expose
    public List<Extension> extensions;
    @Expose
    public Notify notify;
    @Expose
    public Server server;
    /** One message per protocol, for DELETE_REG. */
    @Expose
    public List<ProtocolMessage> protocolMessages;

    /**
     * Takes over every field of the other message (the objects are shared, not copied).
     */
    public void copy(Message other) {
        version = other.version;
        operation = other.operation;
        protocol = other.protocol;
        protocolMessage = other.protocolMessage;
        oobData = other.oobData;
        sdk = other.sdk;
        device = other.device;
        app = other.app;
        extensions = other.extensions;
        notify = other.notify;
        server = other.server;
        protocolMessages = other.protocolMessages;
    }
}
