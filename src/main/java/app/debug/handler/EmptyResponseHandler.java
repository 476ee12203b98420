package app.debug.handler;

import app.debug.server.HttpRequest;
import app.debug.server.HttpResponse;
import app.debug.server.RequestHandler;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * 无操作响应处理器
 *
 * 行为：
 * - 接收请求但不进行任何处理
 * - 始终返回一个空的JSON对象
 */
public class EmptyResponseHandler implements RequestHandler {

    /**
     * 处理HTTP请求并返回空响应
     *
     * @param request HTTP请求对象（不会被处理）
     * @return 包含空JSON对象的HTTP响应
     */
    @Override
    public HttpResponse handle(HttpRequest request) {
        // 创建空的JSON对象并返回
        return HttpResponse.jsonResponse(HttpURLConnection.HTTP_OK, new JSONObject());
    }
}
