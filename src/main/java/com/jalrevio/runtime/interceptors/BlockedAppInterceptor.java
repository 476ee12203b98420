/*
 * Interceptor step that, for every item whose data.i() differs from one fixed package string,
 * records "NONE" as that key's app license in RuntimePrefs. It always calls callback.b()
 * afterwards.
 */
package com.jalrevio.runtime.interceptors;

import static com.talterio.toolkit.utils.log.L.DEBUG;
import static com.talterio.toolkit.utils.log.L.logI;

import android.content.Context;

import com.jalrevio.runtime.utils.RuntimePrefs;
import com.talterio.toolkit.bolts.interceptor.a;
import com.talterio.toolkit.bolts.interceptor.a.a_2;

import dradelor.sdk.core.EsData;

/**
 * 拦截app呼起
 */
public class BlockedAppInterceptor implements a<EsData> {
    private Context context;

    public BlockedAppInterceptor(Context c) {
        this.context = c;
    }

    @Override
    public void a(EsData data, a_2 callback) {

        // The exempt value keeps whatever license it already had.
        if (!"com.quark.yun.tv".equals(data.i())) {
            if (DEBUG) {
                logI("调用了拦截" + data.i());
            }
            RuntimePrefs.setAppLicense(data.i(), "NONE");
        }
        callback.b();
    }
}
