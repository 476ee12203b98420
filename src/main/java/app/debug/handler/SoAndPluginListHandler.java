/*
 * Answers a status request with two JSON arrays and ignores the request itself: the key names held
 * by the SO manager, and one value per element reported by the plugin source. A reply looks like
 * {"soList":["a"],"pluginList":[...]}, and either array is empty when its source yields nothing.
 */
package app.debug.handler;

import app.debug.server.HttpRequest;
import app.debug.server.HttpResponse;
import app.debug.server.RequestHandler;

import com.didi.virtualapk.sdk.a;
import com.didi.virtualapk.sdk.internal.c;
import com.talterio.toolkit.utils.Utils;

import dradelor.sdk.core.internal.SoManagerImpl;
import dradelor.sdk.support.core.EsProxy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.Set;

public class SoAndPluginListHandler implements RequestHandler {

    private JSONArray getPluginList() {
        JSONArray pluginList = new JSONArray();
        // Each element's r() value is appended in iteration order.
        for (c plugin : a.k(Utils.getApp()).h()) {
            pluginList.put(plugin.r());
        }
        return pluginList;
    }

    private JSONArray getSoList() {
        JSONArray soArray = new JSONArray();
        // The manager is cast to SoManagerImpl, so any other implementation throws
        // ClassCastException here.
        SoManagerImpl soManager = (SoManagerImpl) EsProxy.get().getSoManager();
        // With no SO manager the list comes back empty instead of failing the whole response.
        if (soManager == null) {
            return soArray;
        }
        Set<String> soNames = soManager.getSoMap().keySet();

        for (String s : soNames) {
            soArray.put(s);
        }
        return soArray;
    }

    @Override
    public HttpResponse handle(HttpRequest request) throws JSONException {
        JSONObject responseJson = new JSONObject();

        // 添加SO列表
        responseJson.putOpt("soList", getSoList());

        // 添加插件列表
        responseJson.putOpt("pluginList", getPluginList());

        return HttpResponse.jsonResponse(HttpURLConnection.HTTP_OK, responseJson);
    }
}
