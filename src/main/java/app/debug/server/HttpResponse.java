/*
 * Builds immutable responses with a status, ordered headers and a UTF-8 byte body. The static
 * helpers wrap everything as JSON with "code" and "message", and success adds "data". DebugServer
 * writes the status, these headers and the body, adding Content-Length and Connection when they
 * are missing.
 */
package app.debug.server;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * HTTP 响应对象。
 */
public class HttpResponse {

    private static final Charset CHARSET = Charset.forName("UTF-8");

    private final int status;
    private final Map<String, String> headers;
    private final byte[] body;

    private HttpResponse(ResponseBuilder builder) {
        this.status = builder.status;
        // Headers are copied into an unmodifiable map, but the body array is kept as given, and
        // getBody returns that same array.
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(builder.headers));
        this.body = builder.body == null ? new byte[0] : builder.body;
    }

    /**
     * code is an application error code that can differ from the HTTP status; serverError passes
     * -1. A JSON failure is rethrown as IllegalStateException.
     */
    public static HttpResponse jsonError(int status, int errorCode, String message) {
        try {
            JSONObject json = new JSONObject();
            json.put("code", errorCode);
            json.put("message", message == null ? "" : message);
            return jsonResponse(status, json);
        } catch (Exception e) {
            throw new IllegalStateException("build error response failed", e);
        }
    }

    /**
     * 创建 JSON 响应。
     */
    public static HttpResponse jsonResponse(int status, JSONObject json) {
        // The Content-Type header declares UTF-8, which matches how setBody encodes text. A null
        // object becomes "{}".
        return builder()
                .setStatus(status)
                .setContentType("application/json; charset=utf-8")
                .setBody(json == null ? "{}" : json.toString())
                .build();
    }

    /**
     * 创建 400 错误响应。
     */
    public static HttpResponse badRequest(String message) {
        // The JSON code equals the HTTP status here, 400.
        return jsonError(HttpURLConnection.HTTP_BAD_REQUEST,
                HttpURLConnection.HTTP_BAD_REQUEST,
                message == null ? "Bad request" : message);
    }

    /**
     * 创建成功响应。
     */
    public static HttpResponse success(JSONObject data) {
        // Example: success(null) gives status 200 and the body
        // {"code":0,"message":"success","data":{}}.
        try {
            JSONObject json = new JSONObject();
            json.put("code", 0);
            json.put("message", "success");
            json.put("data", data == null ? new JSONObject() : data);
            return jsonResponse(HttpURLConnection.HTTP_OK, json);
        } catch (Exception e) {
            throw new IllegalStateException("build success response failed", e);
        }
    }

    /**
     * 创建 404 错误响应。
     */
    public static HttpResponse notFound(String path) {
        // The path is echoed back in the message, e.g. "Not found: /x".
        return jsonError(HttpURLConnection.HTTP_NOT_FOUND,
                HttpURLConnection.HTTP_NOT_FOUND, "Not found: " + path);
    }

    /**
     * 创建 500 错误响应。
     */
    public static HttpResponse serverError(String message) {
        // Status 500 with code -1, unlike badRequest and notFound, which repeat their status.
        return jsonError(HttpURLConnection.HTTP_INTERNAL_ERROR, -1,
                message == null ? "Internal server error" : message);
    }

    /**
     * 创建响应构建器。
     */
    public static ResponseBuilder builder() {
        return new ResponseBuilder();
    }

    /**
     * 获取响应体字节。
     */
    public byte[] getBody() {
        return body;
    }

    /**
     * 获取响应头。
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * 获取响应状态码。
     */
    public int getStatus() {
        return status;
    }

    /**
     * HTTP 响应构建器。
     */
    public static final class ResponseBuilder {

        /**
         * Defaults to 200 with an empty body.
         */
        private int status = HttpURLConnection.HTTP_OK;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private byte[] body = new byte[0];

        public ResponseBuilder setStatus(int status) {
            this.status = status;
            return this;
        }

        /**
         * Text is encoded as UTF-8; null gives an empty body.
         */
        public ResponseBuilder setBody(String body) {
            this.body = body == null ? new byte[0] : body.getBytes(CHARSET);
            return this;
        }

        /**
         * A null name or value is ignored without error. An exact name repeat replaces the earlier
         * value in its original position.
         */
        public ResponseBuilder addHeader(String name, String value) {
            if (name != null && value != null) {
                headers.put(name, value);
            }
            return this;
        }

        public HttpResponse build() {
            return new HttpResponse(this);
        }

        public ResponseBuilder setContentType(String contentType) {
            return addHeader("Content-Type", contentType);
        }
    }
}
