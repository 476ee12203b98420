package app.debug.server;

import java.io.IOException;

import org.json.JSONException;

/**
 * 请求处理器。
 */
public interface RequestHandler {

    /**
     * 处理请求。
     */
    HttpResponse handle(HttpRequest request) throws IOException, JSONException;
}
