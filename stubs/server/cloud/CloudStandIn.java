// Stand-in for the cloud service of the site-access system: invitations, SMS verification, FIDO UAF registration and sign-in, tokens and credential sessions, over HTTPS on 127.0.0.1.
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cloud as the SDK sees it (exchanges in the team's cloud protocol): an HTTPS server on a free
 * port of 127.0.0.1 with the certificate in stubs/server/keys, and an operator side of plain calls
 * for the tests. Links are absolute URLs under its own base.
 */
public final class CloudStandIn {
    private static final String PASSWORD = "changeit";

    private static final class Invitation {
        final String facilityName;
        final int facilityId;
        final boolean smsRequired;
        final Instant expiry;
        Integer smsCode;
        int smsSent;
        int wrongCodes;
        boolean smsVerified;

        Invitation(String facilityName, int facilityId, boolean smsRequired, Instant expiry) {
            this.facilityName = facilityName;
            this.facilityId = facilityId;
            this.smsRequired = smsRequired;
            this.expiry = expiry;
        }
    }

    private static final class Credential {
        final Invitation invitation;
        final UafServer.Key key;

        Credential(Invitation invitation, UafServer.Key key) {
            this.invitation = invitation;
            this.key = key;
        }
    }

    private final HttpsServer server;
    private final UafServer uaf = new UafServer();
    private final byte[] tokenSecret = uaf.randomBytes(32);
    private final Map<String, Invitation> invitations = new ConcurrentHashMap<>();
    /** By credential id, base64url. */
    private final Map<String, Credential> credentials = new ConcurrentHashMap<>();
    private final Map<String, SessionLinkHandler> sessionLinks = new ConcurrentHashMap<>();
    private volatile String lastSmsText;

    public static CloudStandIn start() throws Exception {
        return start(false);
    }

    /** @param otherAuthority serve a certificate of another authority than the SDK's */
    public static CloudStandIn start(boolean otherAuthority) throws Exception {
        return new CloudStandIn("stubs/server/keys/" + (otherAuthority ? "other-server.p12" : "cloud-server.p12"));
    }

    private CloudStandIn(String keyStoreFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keyStoreFile)) {
            keyStore.load(input, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::exchange);
        server.start();
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setAppFacetId(String facetId) {
        uaf.facetId = facetId;
    }

    public String createInvitation(String facilityName, int facilityId, boolean smsRequired, Instant expiry) {
        String code = UafServer.base64Url(uaf.randomBytes(12));
        invitations.put(code, new Invitation(facilityName, facilityId, smsRequired, expiry));
        return code;
    }

    public String invitationUrl(String code) {
        return baseUrl() + "/api/invitations/" + code;
    }

    public String lastSmsText() {
        return lastSmsText;
    }

    public byte[] publicKey(String credentialIdBase64) {
        Credential credential = credentials.get(urlId(credentialIdBase64));
        return credential == null ? null : credential.key.publicKey;
    }

    public String keyId(String credentialIdBase64) {
        Credential credential = credentials.get(urlId(credentialIdBase64));
        return credential == null ? null : credential.key.keyId;
    }

    public boolean hasCredential(String credentialIdBase64) {
        return credentials.containsKey(urlId(credentialIdBase64));
    }

    public void addSessionLink(String name, SessionLinkHandler handler) {
        sessionLinks.put(name, handler);
    }

    public void stop() {
        server.stop(0);
    }

    private static String urlId(String credentialIdBase64) {
        return UafServer.base64Url(Base64.getDecoder().decode(credentialIdBase64));
    }

    private void exchange(HttpExchange exchange) {
        try {
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().split("/", 6);
            byte[] bytes = exchange.getRequestBody().readAllBytes();
            JSONObject body = bytes.length == 0 ? null : new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Response response = path.length < 4 || !path[1].equals("api") ? Response.status(404)
                    : path[2].equals("invitations") ? invitation(path[3], path.length > 4 ? String.join("/", Arrays.copyOfRange(path, 4, path.length)) : "", method, body)
                    : path[2].equals("credentials") && path.length > 4 ? credential(path[3], path[4], path.length > 5 ? path[5] : "", exchange.getRequestURI().getQuery(), method, body, authorization)
                    : Response.status(404);
            send(exchange, response);
        } catch (Exception e) {
            send(exchange, Response.status(500));
        }
    }

    private static void send(HttpExchange exchange, Response response) {
        try {
            byte[] json = response.json == null ? new byte[0] : response.json.getBytes(StandardCharsets.UTF_8);
            if (response.json != null) {
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
            exchange.sendResponseHeaders(response.status, json.length == 0 ? -1 : json.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(json);
            }
        } catch (Exception ignored) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    /** /api/invitations/<code>[/sms[/verify] | /register] */
    private Response invitation(String code, String step, String method, JSONObject body) throws Exception {
        Invitation invitation = invitations.get(code);
        if (invitation == null) {
            return Response.status(404);
        }
        if (Instant.now().isAfter(invitation.expiry)) {
            return Response.status(410);
        }
        String href = invitationUrl(code);
        synchronized (invitation) {
            switch (method + " " + step) {
                case "GET ":
                    JSONObject json = new JSONObject().put("facilityId", invitation.facilityId).put("facilityName", invitation.facilityName)
                            .put("register", link(href + "/register"));
                    if (invitation.smsRequired && !invitation.smsVerified) {
                        json.put("sms", link(href + "/sms"));
                    }
                    return Response.json(200, json);
                case "POST sms":
                    if (invitation.smsSent >= 3) {
                        return Response.status(429);
                    }
                    invitation.smsSent++;
                    invitation.smsCode = (ByteBuffer.wrap(uaf.randomBytes(4)).getInt() & 0x7FFFFFFF) % 1000000;
                    String hash = body == null ? null : body.optString("smsRetrieverHash", null);
                    lastSmsText = String.format("Your access code is %06d", invitation.smsCode) + (hash == null ? "" : "\n" + hash);
                    return Response.status(204);
                case "POST sms/verify":
                    if (invitation.wrongCodes >= 3) {
                        return Response.status(429);
                    }
                    if (invitation.smsCode == null || body == null || invitation.smsCode != body.optInt("code", -1)) {
                        invitation.wrongCodes++;
                        return Response.status(400);
                    }
                    invitation.smsVerified = true;
                    return Response.status(204);
                case "GET register":
                    if (invitation.smsRequired && !invitation.smsVerified) {
                        return Response.status(403);
                    }
                    return Response.json(200, new JSONObject().put("registrationRequests", uaf.registrationRequest("reg " + code, "invitation " + code)));
                case "POST register":
                    if (invitation.smsRequired && !invitation.smsVerified) {
                        return Response.status(403);
                    }
                    UafServer.Key key;
                    try {
                        key = uaf.checkRegistration(body.getJSONArray("registrationResponse"), "reg " + code);
                    } catch (Exception e) {
                        return Response.status(400);
                    }
                    byte[] id = uaf.randomBytes(16);
                    String urlId = UafServer.base64Url(id);
                    credentials.put(urlId, new Credential(invitation, key));
                    invitations.remove(code);
                    return Response.json(201, new JSONObject()
                            .put("credentialId", Base64.getEncoder().encodeToString(id))
                            .put("facilityId", invitation.facilityId)
                            .put("facilityName", invitation.facilityName)
                            .put("registeredDate", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
                            .put("secondFactor", false)
                            .put("revoked", false)
                            .put("session", link(credentialUrl(urlId) + "/session"))
                            .put("sharedCredentials", new JSONArray().put(new JSONObject().put("facilityName", invitation.facilityName + " (shared)"))));
                default:
                    return Response.status(404);
            }
        }
    }

    /** /api/credentials/<id>/(session | authenticate | delete | a session link[/...]) */
    private Response credential(String urlId, String name, String rest, String query, String method, JSONObject body, String authorization) throws Exception {
        Credential credential = credentials.get(urlId);
        if (credential == null) {
            return Response.status(404);
        }
        String credentialId = Base64.getEncoder().encodeToString(Base64.getUrlDecoder().decode(urlId));
        boolean signedIn = validToken(authorization, credentialId);
        if (name.equals("authenticate") && method.equals("POST")) {
            try {
                uaf.checkAuthentication(body.getJSONArray("authenticationResponse"), "auth " + urlId, credential.key);
            } catch (Exception e) {
                return Response.status(401);
            }
            return Response.json(200, new JSONObject().put("token", token(credentialId)));
        }
        if (name.equals("session") && method.equals("GET")) {
            if (!signedIn) {
                return Response.json(401, new JSONObject().put("authenticate", link(credentialUrl(urlId) + "/authenticate"))
                        .put("authenticateRequests", uaf.authenticationRequest("auth " + urlId, credential.key)));
            }
            JSONObject session = new JSONObject().put("delete", link(credentialUrl(urlId) + "/delete"));
            for (String link : sessionLinks.keySet()) {
                session.put(link, link(credentialUrl(urlId) + "/" + link));
            }
            return Response.json(200, session);
        }
        if (!signedIn) {
            return Response.status(401);
        }
        if (name.equals("delete") && method.equals("DELETE")) {
            credentials.remove(urlId);
            return Response.json(200, new JSONObject().put("deregistrationRequests", uaf.deregistrationRequest(credential.key)));
        }
        SessionLinkHandler handler = sessionLinks.get(name);
        return handler == null ? Response.status(404) : handler.handle(credentialId, method, rest, query, body);
    }

    private String credentialUrl(String urlId) {
        return baseUrl() + "/api/credentials/" + urlId;
    }

    private static JSONObject link(String href) throws Exception {
        return new JSONObject().put("href", href);
    }

    /** A JWT (HS256) for the credential, valid for an hour. */
    private String token(String credentialId) throws Exception {
        String header = encode(new JSONObject().put("alg", "HS256").put("typ", "JWT"));
        String claims = encode(new JSONObject().put("sub", credentialId).put("exp", Instant.now().getEpochSecond() + 3600));
        return header + "." + claims + "." + UafServer.base64Url(sign(header + "." + claims));
    }

    private boolean validToken(String authorization, String credentialId) {
        try {
            String[] parts = authorization.substring("Bearer ".length()).split("\\.");
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return MessageDigest.isEqual(sign(parts[0] + "." + parts[1]), Base64.getUrlDecoder().decode(parts[2]))
                    && credentialId.equals(claims.getString("sub"))
                    && Instant.now().getEpochSecond() < claims.getLong("exp");
        } catch (Exception e) {
            return false;
        }
    }

    private byte[] sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(tokenSecret, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String encode(JSONObject json) {
        return UafServer.base64Url(json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
