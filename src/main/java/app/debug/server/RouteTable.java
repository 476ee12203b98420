/*
 * Maps method and path to handlers and passes each request through the registered interceptors
 * before dispatch. Keys look like "GET:/path": the method is uppercased, and a blank method
 * becomes "*". Lookup tries the exact method, then the "*" key, so a handler registered without a
 * method serves every method that has no handler of its own. Both collections are concurrent, so
 * handlers can be registered while requests are served.
 */
package app.debug.server;

import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;

/**
 * 请求路由表。
 */
public class RouteTable {

    private final Map<String, RequestHandler> handlers = new ConcurrentHashMap<>();
    private final List<Interceptor> interceptors = new CopyOnWriteArrayList<>();

    private String normalizeMethod(String method) {
        // Examples: " get " gives "GET", and null or "" gives "*".
        return method == null || method.trim().isEmpty() ? "*" : method.trim().toUpperCase();
    }

    private String routeKey(String method, String path) {
        return normalizeMethod(method) + ":" + normalizePath(path);
    }

    private RequestHandler findHandler(String method, String path) {
        RequestHandler handler = handlers.get(routeKey(method, path));
        // Example: for POST /a with only "*:/a" registered, the first lookup misses and the
        // wildcard handler is used.
        return handler != null ? handler : handlers.get(routeKey(null, path));
    }

    private HttpResponse dispatchRequest(HttpRequest request)
            throws IOException, JSONException {
        RequestHandler handler = findHandler(request.getMethod(), request.getPath());
        if (handler == null) {
            return HttpResponse.notFound(request.getPath());
        }

        HttpResponse response = handler.handle(request);
        return response == null
                ? HttpResponse.serverError("handler returned null response")
                : response;
    }

    /**
     * Unlike the server's version, this strips a query at any index and trims spaces. Example: "
     * /a?x=1 " gives "/a".
     */
    private String normalizePath(String path) {
        if (path == null || path.trim().isEmpty()) {
            return "/";
        }

        String cleanPath = path.trim();
        int queryStart = cleanPath.indexOf('?');
        if (queryStart >= 0) {
            cleanPath = cleanPath.substring(0, queryStart);
        }

        if (cleanPath.isEmpty()) {
            return "/";
        }

        return cleanPath.startsWith("/") ? cleanPath : "/" + cleanPath;
    }

    /**
     * 将请求路由到对应的 handler。
     */
    public HttpResponse route(HttpRequest request) {
        // Any exception from an interceptor or handler is logged and returned as a 500 carrying
        // its message, so callers always get a response.
        try {
            if (request == null) {
                return HttpResponse.badRequest("request == null");
            }

            return new InterceptorChain(0).proceed(request);
        } catch (Exception e) {
            Log.e("ApiRouter", "dispatch error: " + e.getMessage(), e);
            return HttpResponse.serverError(e.getMessage());
        }
    }

    /**
     * 注册接口处理器。
     */
    public void register(String method, String path, RequestHandler handler) {
        // Registering the same method and path again replaces the earlier handler.
        if (handler == null) {
            throw new IllegalArgumentException("handler == null");
        }
        handlers.put(routeKey(method, path), handler);
    }

    private final class InterceptorChain implements Interceptor.Chain {

        private final int index;

        private InterceptorChain(int index) {
            this.index = index;
        }

        /**
         * Each step passes the interceptor a chain that points at the next index. Once the index
         * passes the last interceptor, the request is dispatched to its handler. An interceptor
         * that returns its own response skips the rest, and a null result becomes a 500.
         */
        public HttpResponse proceed(HttpRequest request) throws IOException, JSONException {
            if (request == null) {
                return HttpResponse.badRequest("request == null");
            }

            if (index >= interceptors.size()) {
                return dispatchRequest(request);
            }

            Interceptor interceptor = interceptors.get(index);
            HttpResponse response =
                    interceptor.intercept(request, new InterceptorChain(index + 1));
            return response == null
                    ? HttpResponse.serverError("interceptor returned null response")
                    : response;
        }
    }
}
