// Stand-in for the cloud service: the part of a session link that a test adds (see CloudStandIn.addSessionLink).
package cloud;

import org.json.JSONObject;

/**
 * Answers the requests to one session link, once the stand-in has checked the credential and its
 * token.
 */
public interface SessionLinkHandler {
    /**
     * @param pathAfterName the path under the link ("" for the link itself)
     * @param query         the query, or null
     * @param body          the JSON body, or null
     */
    Response handle(String credentialIdBase64, String method, String pathAfterName, String query, JSONObject body) throws Exception;
}
