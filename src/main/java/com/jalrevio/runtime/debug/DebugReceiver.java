/*
 * Listens for two package-prefixed debug broadcasts. One stores or clears an API host override,
 * then wipes local data and relaunches the app. The other decodes a URL-safe Base64 JSON payload
 * and hands it to the protocol handler. register must run first: it installs the receiver and
 * reapplies any host saved by an earlier switch, so the override is in effect again after the
 * relaunch.
 */
package com.jalrevio.runtime.debug;

import static com.talterio.toolkit.utils.log.L.DEBUG;
import static com.talterio.toolkit.utils.log.L.logWF;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Base64;

import com.talterio.toolkit.utils.AppUtils;
import com.talterio.toolkit.utils.FileUtils;
import com.talterio.toolkit.utils.ThreadUtils;
import com.talterio.toolkit.utils.ToastUtils;
import com.talterio.toolkit.utils.Utils;

import dradelor.sdk.core.internal.h;
import dradelor.sdk.support.args.EsMap;

import java.io.File;

import org.json.JSONObject;

public class DebugReceiver extends BroadcastReceiver {

    private static void relaunchApp() {
        AppUtils.relaunchApp(true);
    }

    /**
     * Does nothing unless DEBUG is true, and ignores a missing or empty "data" extra; the decoded
     * payload is tagged with es_referer 9999 before being passed on.
     */
    private void handleTestProtocol(Intent intent) throws Exception {
        if (!DEBUG) {
            logWF("拒绝！");
            return;
        }
        String data = intent.getStringExtra("data");
        if (TextUtils.isEmpty(data)) {
            return;
        }
        // A payload that is not a valid JSON object makes the JSONObject constructor throw, and
        // onReceive only prints that exception.
        String json = new String(Base64.decode(data, Base64.URL_SAFE));
        EsMap map = new EsMap();
        map.pushObject("es_referer", 9999);
        JSONObject jsonObject = new JSONObject(json);
        dradelor.sdk.core.protocol.b.h(map, jsonObject);
    }

    public static void register(Context c) {
        String pkg = c.getPackageName();
        IntentFilter filter = new IntentFilter();
        filter.addAction(pkg + ".ACTION_CHANGE_API_HOST");
        filter.addAction(pkg + ".ACTION_TEST_PROTOCOL");
        c.registerReceiver(new DebugReceiver(), filter);

        // The empty value stored by the "clear" action is skipped here, so after a clear nothing
        // is passed to h.k().L.
        String api = DebugConfig.getInstance().getApiHost();
        if (!TextUtils.isEmpty(api)) {
            h.k().L(api);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // The host "clear" stores an empty string rather than removing the key, and register
            // treats that empty value as unset.
            if (action.endsWith(".ACTION_CHANGE_API_HOST")) {
                String host = intent.getStringExtra("host");
                String hint;
                if ("clear".equals(host)) {
                    DebugConfig.getInstance().setApiHost("");
                    hint = "清除host成功 重启...";
                } else {
                    DebugConfig.getInstance().setApiHost(host);
                    hint = "切换host成功 重启...";
                }
                ToastUtils.showShort(hint);

                // 删除缓存
                FileUtils.delete(Utils.getApp().getDir("rpk", Context.MODE_PRIVATE));
                FileUtils.delete(new File(Utils.getApp().getApplicationInfo().dataDir, "databases"));
                FileUtils.delete(Utils.getApp().getDir("shared_prefs", Context.MODE_PRIVATE));

                // The relaunch waits 1000 ms on the UI thread, after the toast has been shown and
                // the directories removed.
                ThreadUtils.runOnUiThreadDelayed(DebugReceiver::relaunchApp, 1000);
            } else if (action.endsWith(".ACTION_TEST_PROTOCOL")) {
                handleTestProtocol(intent);
            }
        } catch (Exception e) {
            // Any failure, including a null action, a bad Base64 string or bad JSON, is only
            // printed, and the broadcast has no further effect.
            e.printStackTrace();
        }
    }
}
