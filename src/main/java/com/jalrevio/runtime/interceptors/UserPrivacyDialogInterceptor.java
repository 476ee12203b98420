/*
 * Interceptor step that opens the user policy screen when the value from data.i() has no recorded
 * agreement. It then waits for a UserPrivacyEvent on the default EventBus to decide the outcome.
 * The callback and that value are held in fields between a() and the event handler, so only one
 * request is pending at a time, and a newer call overwrites an older one.
 */
package com.jalrevio.runtime.interceptors;

import static com.talterio.toolkit.utils.log.L.logDF;

import android.text.TextUtils;

import com.jalrevio.runtime.activity.UserPolicyActivity;
import com.jalrevio.runtime.utils.RuntimePrefs;
import com.talterio.toolkit.bolts.interceptor.a;
import com.talterio.toolkit.bolts.interceptor.a.a_2;
import com.talterio.toolkit.utils.Utils;

import dradelor.sdk.core.EsData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 展示用户协议
 */
public class UserPrivacyDialogInterceptor implements a<EsData> {

    private a_2 callback;
    private String url;


    @Override
    public void a(EsData data, a_2 callback) {

        // An empty value calls callback.a() at once, without showing the screen.
        if (TextUtils.isEmpty(data.i())) {
            callback.a();
            return;
        }

        if (RuntimePrefs.isShowPrivacy()) {
            callback.b();
            return;
        }

        logDF("interceptor 需要显示用户协议");

        // Registration is guarded because the same instance may receive several calls before any
        // event arrives.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        url = data.i();
        this.callback = callback;

        // 通知用户显示页面
        UserPolicyActivity.start(Utils.getApp(), url);
    }

    /**
     * 处理显示, 用户同意, 不同意事件
     */
    @Subscribe
    public void onUserPrivacyEvent(UserPrivacyEvent event) {

        // Unregisters on the first event, so each registration yields at most one decision.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        if (callback == null) {
            return;
        }

        // SUCCESS records agreement for the saved value. START grants the one-time pass that
        // PolicyInterceptor consumes. Both then call callback.b(), while SKIPPED, FAILED or an
        // unset state call callback.a().
        if (event.isSuccess()) {      // 用户同意
            RuntimePrefs.setPrivacyShow(url, true);
        } else if (event.isStart()) {
            RuntimePrefs.setShowOnce(true);
        } else {
            callback.a();
            return;
        }

        callback.b();
    }

}
