/*
 * Gates on the stored privacy flag. When RuntimePrefs.isShowPrivacy() is true it calls
 * callback.b(). Otherwise, a pending one-time pass set from the privacy dialog allows a single
 * callback.b(), and any other case calls callback.a().
 */
package com.jalrevio.runtime.interceptors;

import static com.talterio.toolkit.utils.log.L.logIF;

import com.jalrevio.runtime.utils.RuntimePrefs;
import com.talterio.toolkit.bolts.interceptor.a;
import com.talterio.toolkit.bolts.interceptor.a.a_2;

import dradelor.sdk.core.EsData;

public class PolicyInterceptor implements a<EsData> {

    @Override
    public void a(EsData data, a_2 callback) {
        boolean res = RuntimePrefs.isShowPrivacy();
        logIF("is agree policy " + res);
        if (res) {
            callback.b();
        } else {
            if (RuntimePrefs.isShowOnce()) {
                logIF("start esapp once");
                callback.b();
                // The one-time flag is cleared right after it is used, so the next call without
                // agreement goes to callback.a().
                RuntimePrefs.setShowOnce(false);
                return;
            }
            callback.a();
        }
    }
}
