/*
 * Stand-in for the site's cloud service, its credential items: the items a site issues to each
 * credential (broadcast notifications, digital IDs, the TOTP secret, Salto keys, the site's E2E
 * key), served as the session's "updates" pages, and the push token the app posts to the
 * session's "notificationToken" link. It adds both links to the sessions of a CloudStandIn, which
 * checks the token and the credential before handing a request here. Tests issue the items and
 * read the last token through the operator methods below.
 *
 * Wire format (JSON; binary values Base64, times "yyyy-MM-dd'T'HH:mm:ss" in UTC):
 *   POST <notificationToken.href> {"token":"<push token>"} -> 204 (400 without a token)
 *   GET <updates.href>[?after=<n>] -> 200
 *     {"broadcastNotifications":[{"title","body","occurrenceTime"}],
 *      "digitalIds":[{"id","name","statusValue","statusType":"ACTIVE"|"INACTIVE","frontSide","rearSide"?}],
 *      "saltoKeys":[{"saltoServerId":"<uuid>","name","value","expiryTime"?}],
 *      "siteE2eKey":"<the site's public key>",
 *      "totpSecret":"<RFC 6238 secret: HMAC-SHA1, 30 s steps from the epoch, 6 digits>",
 *      "next":{"href":"<updates.href>?after=<m>"}}
 *   The items come in the order the site issued them, at most PAGE_SIZE a page, after the n-th;
 *   a member is left out when the page has none of it. A later digital ID with the same id, Salto
 *   key with the same server, site key or TOTP secret replaces the earlier one. A page without
 *   items ends a sync, and its next link is where the next sync starts.
 */
package cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CloudItems {
    public static final int PAGE_SIZE = 2;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);

    /** An issued item: the page member it goes in, and its value there. */
    private static final class Item {
        final String member;
        final Object value;

        Item(String member, Object value) {
            this.member = member;
            this.value = value;
        }
    }

    private final CloudStandIn cloud;
    private final Map<String, List<Item>> items = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Set<String> expiredSessions = ConcurrentHashMap.newKeySet();

    private CloudItems(CloudStandIn cloud) {
        this.cloud = cloud;
    }

    /** Adds the "updates" and "notificationToken" links to the cloud's sessions. */
    public static CloudItems attach(CloudStandIn cloud) {
        CloudItems cloudItems = new CloudItems(cloud);
        cloud.addSessionLink("updates", (credentialId, method, path, query, body) -> cloudItems.updates(credentialId, method, query));
        cloud.addSessionLink("notificationToken", (credentialId, method, path, query, body) -> cloudItems.token(credentialId, method, body));
        return cloudItems;
    }

    /** Issues a broadcast notification; gives the data the cloud pushes with it. */
    public Map<String, String> addNotification(String credentialId, String title, String body, Instant occurrenceTime) throws Exception {
        add(credentialId, "broadcastNotifications", new JSONObject().put("title", title).put("body", body).put("occurrenceTime", TIME.format(occurrenceTime)));
        Map<String, String> push = new HashMap<>();
        push.put("title", title);
        push.put("body", body);
        push.put("href", updatesUrl(credentialId));
        return push;
    }

    public void addDigitalId(String credentialId, byte[] id, String name, String statusValue, boolean active, byte[] frontSide, byte[] rearSide) throws Exception {
        JSONObject digitalId = new JSONObject().put("id", base64(id)).put("name", name).put("statusValue", statusValue)
                .put("statusType", active ? "ACTIVE" : "INACTIVE").put("frontSide", base64(frontSide));
        add(credentialId, "digitalIds", rearSide == null ? digitalId : digitalId.put("rearSide", base64(rearSide)));
    }

    public void addTotpSecret(String credentialId, byte[] secret) {
        add(credentialId, "totpSecret", base64(secret));
    }

    public void addSaltoKey(String credentialId, UUID saltoServerId, String name, String value, Instant expiryTime) throws Exception {
        JSONObject saltoKey = new JSONObject().put("saltoServerId", saltoServerId.toString()).put("name", name).put("value", value);
        add(credentialId, "saltoKeys", expiryTime == null ? saltoKey : saltoKey.put("expiryTime", TIME.format(expiryTime)));
    }

    public void addSiteKey(String credentialId, byte[] publicKey) {
        add(credentialId, "siteE2eKey", base64(publicKey));
    }

    /** The push token the credential last posted, or null. */
    public String lastToken(String credentialId) {
        return tokens.get(credentialId);
    }

    /** The credential's next request here answers 401, as when its token has lapsed. */
    public void expireSession(String credentialId) {
        expiredSessions.add(credentialId);
    }

    private void add(String credentialId, String member, Object value) {
        items.computeIfAbsent(credentialId, id -> new ArrayList<>());
        List<Item> list = items.get(credentialId);
        synchronized (list) {
            list.add(new Item(member, value));
        }
    }

    private Response updates(String credentialId, String method, String query) throws Exception {
        if (expiredSessions.remove(credentialId)) {
            return new Response(401, null);
        }
        if (!method.equals("GET")) {
            return new Response(405, null);
        }
        Matcher after = Pattern.compile("(?:^|&)after=(\\d+)").matcher(query == null ? "" : query);
        int from = after.find() ? Integer.parseInt(after.group(1)) : 0;
        JSONObject page = new JSONObject();
        List<Item> list = items.getOrDefault(credentialId, new ArrayList<>());
        int to;
        synchronized (list) {
            to = Math.min(list.size(), from + PAGE_SIZE);
            for (Item item : list.subList(Math.min(from, to), to)) {
                if (item.value instanceof JSONObject) {
                    JSONArray array = page.optJSONArray(item.member);
                    page.put(item.member, (array != null ? array : new JSONArray()).put(item.value));
                } else {
                    page.put(item.member, item.value);
                }
            }
        }
        return new Response(200, page.put("next", new JSONObject().put("href", updatesUrl(credentialId) + "?after=" + Math.max(from, to))).toString());
    }

    private Response token(String credentialId, String method, JSONObject body) {
        if (expiredSessions.remove(credentialId)) {
            return new Response(401, null);
        }
        if (!method.equals("POST")) {
            return new Response(405, null);
        }
        String token = body == null ? null : body.optString("token", null);
        if (token == null || token.isEmpty()) {
            return new Response(400, null);
        }
        tokens.put(credentialId, token);
        return new Response(204, null);
    }

    /** The session's updates link, as CloudStandIn builds it. */
    private String updatesUrl(String credentialId) {
        return cloud.baseUrl() + "/api/credentials/" + Base64.getUrlEncoder().withoutPadding().encodeToString(Base64.getDecoder().decode(credentialId)) + "/updates";
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
