/*
 * Builds the agreement list from two parallel string resources and shows it as a horizontal row. A
 * clicked agreement's URL opens in the WebView. Each button, and Back, becomes one
 * UserPrivacyEvent on the default EventBus, and answered makes sure only the first of these is
 * posted before the activity finishes.
 */
package com.jalrevio.runtime.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrevio.runtime.interceptors.UserPrivacyEvent;
import com.jalrevio.runtime.model.bean.PrivacyEntity;
import com.jalrevio.runtime.views.adapter.PolicyAdapter;
import com.quark.yun.tv.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The policy screen: lists the agreements, shows the one clicked, and posts the user's answer as
 * one UserPrivacyEvent before it closes.
 */
public class UserPolicyActivity extends Activity {

    private static final String EXTRA_PKG = "pkg";

    private boolean answered;

    /**
     * NEW_TASK is needed because context may be an Application rather than an Activity.
     */
    public static void start(Context context, String pkg) {
        Intent intent = new Intent(context, UserPolicyActivity.class);
        intent.putExtra(EXTRA_PKG, pkg);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_policy);

        String[] names = getResources().getStringArray(R.array.policy_names);
        String[] urls = getResources().getStringArray(R.array.policy_urls);
        List<PrivacyEntity.Agreement> agreements = new ArrayList<>();
        // urls must hold at least as many entries as names, since index i pairs them. Extra urls
        // are ignored.
        for (int i = 0; i < names.length; i++) {
            agreements.add(new PrivacyEntity.Agreement(names[i], urls[i]));
        }
        WebView web = findViewById(R.id.policy_web);
        RecyclerView list = findViewById(R.id.policy_list);
        list.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // The adapter is handed the WebView's loadUrl as its callback.
        list.setAdapter(new PolicyAdapter(agreements, web::loadUrl));

        findViewById(R.id.btn_agree).setOnClickListener(v -> answer(new UserPrivacyEvent().setSuccess()));
        findViewById(R.id.btn_once).setOnClickListener(v -> answer(new UserPrivacyEvent().setStart()));
        findViewById(R.id.btn_disagree).setOnClickListener(
                v -> answer(new UserPrivacyEvent().setFailed(new Exception("user disagreed"))));
        // Focus starts on agree so key navigation begins there.
        findViewById(R.id.btn_agree).requestFocus();
    }

    @Override
    public void onBackPressed() {
        // Back becomes a skipped answer and does not call super. answer finishes the activity
        // itself.
        answer(new UserPrivacyEvent().setSkipped());
    }

    private void answer(UserPrivacyEvent event) {
        // finish does not stop clicks already queued, so this guard keeps a second press from
        // posting another event.
        if (answered) {
            return;
        }
        answered = true;
        EventBus.getDefault().post(event);
        finish();
    }
}
