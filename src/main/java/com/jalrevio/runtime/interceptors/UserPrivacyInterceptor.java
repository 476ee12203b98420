/*
 * Holds back the interceptor chain until the privacy policy is accepted. If acceptance is already
 * stored, or data is null, intercept continues at once. Otherwise it subscribes to EventBus, saves
 * the data, result and chain in fields, and opens the policy activity, leaving the chain
 * unresolved. onUserPrivacyEvent then uses those fields to set the result flags, continue or break
 * the chain, and clear the pending state.
 */
package com.jalrevio.runtime.interceptors;

import com.jalrevio.runtime.activity.UserPolicyActivity;
import com.talterio.toolkit.utils.Utils;
import com.talterio.toolkit.utils.log.L;

import dradelor.sdk.core.EsData;
import dradelor.sdk.core.interceptor.IEsInterceptor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import u2.PrivacyResult;
import u2.UserPrivacyEvent;

import w2.PrivacyPolicyStore;

/**
 * 用户协议界面拦截器。若用户尚未接受用户协议，则在应用打开首个页面之前先显示用户协议。
 * 用户接受后不再显示用户协议。
 */
public class UserPrivacyInterceptor implements IEsInterceptor<PrivacyResult> {

    private EsData esData;
    private Chain<PrivacyResult> chain;
    private PrivacyResult pendingResult;

    @Override
    public PrivacyResult intercept(EsData data, Chain<PrivacyResult> chain) {
        L.logIF("用户协议");
        PrivacyResult result = new PrivacyResult(chain.getData());
        // This is an assignment, not a comparison: it copies the stored acceptance flag into
        // result.agreed and then branches on it.
        if (result.agreed = PrivacyPolicyStore.isPolicyAccepted()) {
            // accepted
            chain.toContinue();
            return result;
        }

        if (data == null) {
            chain.toContinue();
            return result;
        }

        L.logDF("interceptor 需要显示用户协议");
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        this.esData = data;
        this.pendingResult = result;
        this.chain = chain;

        UserPolicyActivity.start(Utils.getApp(), data.r());
        return result;
    }

    @Subscribe
    public void onUserPrivacyEvent(UserPrivacyEvent event) {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Ignores events that arrive when no intercept is pending, such as a second event after
        // the fields were cleared.
        if (pendingResult == null || chain == null) {
            return;
        }

        if (event.isAgreed()) {
            pendingResult.agreed = true;
            pendingResult.fallback = false;
            chain.toContinue();
            // Only agreement is persisted; ignored, fallback and rejected answers are not saved.
            PrivacyPolicyStore.savePolicyAccepted(esData.r(), true);
        } else if (event.isIgnored() || event.isFallback()) {
            pendingResult.agreed = false;
            pendingResult.fallback = true;
            chain.toContinue();
        } else if (event.isRejected()) {
            pendingResult.agreed = false;
            pendingResult.fallback = false;
            chain.toBreak();
        }
        pendingResult = null;
        chain = null;
    }
}
