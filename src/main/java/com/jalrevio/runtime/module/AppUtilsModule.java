/*
 * Module exposing app-level calls: it forwards an image-size flag to f.a().e, reports whether a
 * given esapp matches the package name stored in RuntimePrefs, and withdraws a recorded policy
 * agreement, optionally followed by a relaunch.
 */
package com.jalrevio.runtime.module;

import android.content.Context;
import android.text.TextUtils;

import com.jalrevio.runtime.utils.RuntimePrefs;
import com.talterio.toolkit.utils.AppUtils;

import dradelor.sdk.core.f;
import dradelor.sdk.support.EsPromise;
import dradelor.sdk.support.PromiseHolder;
import dradelor.sdk.support.module.IEsModule;

public class AppUtilsModule implements IEsModule {

    @Override
    public void init(Context context) {

    }

    @Override
    public void destroy() {

    }

    public void relieveImageSize(boolean relieve) {
        f.a().e(relieve);
    }

    public void isShowPolicy(String esapp, EsPromise promise) {

        // A null or empty esapp resolves false without any comparison; only an exact match with
        // the stored name resolves true.
        boolean res = !TextUtils.isEmpty(esapp) && esapp.equals(RuntimePrefs.getPackageName());
        PromiseHolder.create(promise).singleData(res).sendSuccess();
    }

    public void disagreePolicy(String esapp) {
        if (TextUtils.isEmpty(esapp)) {
            return;
        }
        RuntimePrefs.setPrivacyShow(esapp, false);
    }

    public void disagreePolicyAndRestart(String esapp) {
        disagreePolicy(esapp);
        AppUtils.relaunchApp(false);
    }
}
