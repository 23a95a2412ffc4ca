// Stand-in for the cloud service: an HTTP answer of the stand-in.
package cloud;

/**
 * A status code and a JSON body (null for none).
 */
public final class Response {
    final int status;
    final String json;

    public Response(int status, String jsonOrNull) {
        this.status = status;
        this.json = jsonOrNull;
    }

    public static Response json(int status, Object json) {
        return new Response(status, json.toString());
    }

    public static Response status(int status) {
        return new Response(status, null);
    }
}
