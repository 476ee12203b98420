package app.debug.server;

/**
 * 请求拦截器。
 */
public interface Interceptor {

    /**
     * 拦截请求。
     */
    HttpResponse intercept(HttpRequest request, Chain chain);

    /**
     * 拦截器链。
     */
    interface Chain {
    }
}
