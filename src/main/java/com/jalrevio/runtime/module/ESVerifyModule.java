/*
 * Module answering license queries. getLicense reads the license stored for each esapp in
 * RuntimePrefs and reports the "NONE" marker as an empty string. getRuntimeLicense maps a fixed id
 * through toLicenseName. Both resolve a map holding a single "license" key.
 */
package com.jalrevio.runtime.module;

import android.content.Context;
import android.text.TextUtils;

import com.jalrevio.runtime.utils.RuntimePrefs;

import dradelor.sdk.support.EsPromise;
import dradelor.sdk.support.args.EsMap;
import dradelor.sdk.support.module.IEsModule;

public class ESVerifyModule implements IEsModule {

    @Override
    public void init(Context context) {

    }

    @Override
    public void destroy() {

    }

    /**
     * Only "gitv" and "newtv" map to names; null, empty or any other id gives "".
     */
    private String toLicenseName(String lid) {
        String res = "";

        if (!TextUtils.isEmpty(lid)) {
            if (lid.equals("gitv")) {
                res = "GITV";
            } else if (lid.equals("newtv")) {
                res = "NEW_TV";
            }
        }
        return res;
    }

    public void getRuntimeLicense(EsPromise promise) {
        String res = "none";

        EsMap esMap = new EsMap();
        esMap.pushString("license", toLicenseName(res));
        promise.resolve(esMap);
    }

    public void getLicense(String esapp, EsPromise promise) {
        EsMap esMap = new EsMap();
        // A "NONE" license, as written by BlockedAppInterceptor, is reported as an empty string.
        boolean res = RuntimePrefs.getAppLicense(esapp).equals("NONE");
        esMap.pushString("license", res ? "" : RuntimePrefs.getAppLicense(esapp));
        promise.resolve(esMap);
    }
}
