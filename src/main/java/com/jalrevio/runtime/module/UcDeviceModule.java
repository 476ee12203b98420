/*
 * Module giving scripts the top activity's window rectangle and the GPU description, each cached
 * in a field. The rectangle cache is tied to the top activity's hashCode, so switching activities
 * forces a fresh measurement. The GPU string is fetched once and then reused, unless it came back
 * empty.
 */
package com.jalrevio.runtime.module;

import static com.talterio.toolkit.utils.log.L.DEBUG;
import static com.talterio.toolkit.utils.log.L.logD;

import device.DeviceInfoUtils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;

import com.talterio.toolkit.utils.ActivityUtils;

import dradelor.sdk.support.EsPromise;
import dradelor.sdk.support.PromiseHolder;
import dradelor.sdk.support.args.EsMap;
import dradelor.sdk.support.module.IEsModule;

/**
 * add device to js
 */
public class UcDeviceModule implements IEsModule  {

    /**
     * Hash of the activity whose rectangle is held in cachedRect; it is 0 until the first lookup.
     */
    private int activityHash;
    private EsMap cachedRect;

    private String gpuInfo;

    @Override
    public void init(Context context) {

    }

    @Override
    public void destroy() {

    }


    public void getActivityRect(EsPromise promise) {

        Activity a = ActivityUtils.getTopActivity();
        if (a != null) {
            int hash = a.hashCode();
            if (hash != activityHash) {
                cachedRect = null;
                activityHash = hash;
            }

            // If getWindowRect throws, cachedRect stays null and the next call retries, while this
            // call resolves an empty map.
            if (cachedRect == null) {
                try {
                    Rect r = DeviceInfoUtils.getWindowRect(a);
                    EsMap rect = new EsMap();
                    rect.pushInt("left", r.left);
                    rect.pushInt("top", r.top);
                    rect.pushInt("right", r.right);
                    rect.pushInt("bottom", r.bottom);
                    cachedRect = rect;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // With no top activity, any rectangle cached for the previous activity is still returned.
        EsMap result = cachedRect == null ? new EsMap() : cachedRect;
        PromiseHolder.create(promise)
                .singleData(result)
                .sendSuccess();
    }

    public void getGPUInfo(EsPromise promise) {
        // An empty result, including the "" stored after a failure, makes the next call fetch
        // again.
        if (TextUtils.isEmpty(gpuInfo)) {
            try {
                gpuInfo = DeviceInfoUtils.getGpuInfo();
            } catch (Exception e) {
                gpuInfo = "";
                e.printStackTrace();
            }
        }

        if (DEBUG) {
            logD("getGPUInfo:" + gpuInfo);
        }

        PromiseHolder.create(promise)
                .singleData(gpuInfo)
                .sendSuccess();
    }
}
