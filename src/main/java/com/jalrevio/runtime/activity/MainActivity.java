/*
 * Sets itself as the engine's Host and starts the app named by the EXTRA_PKG extra, falling back
 * to this package. The Host overrides inflate a cover into the root layout and swap in a
 * PageFragment for each page. pageFragment is the state shared by showPage and the resume and
 * pause hooks, which forward page visibility to it.
 */
package com.jalrevio.runtime.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import app.debug.DebugServerSwitch;
import app.page.PageFragment;

import com.quark.yun.tv.R;
import com.talterio.toolkit.utils.log.L;

import dradelor.sdk.core.EsData;
import dradelor.sdk.core.internal.EsManager;
import dradelor.sdk.core.pm.EsPageView;
import dradelor.sdk.support.args.EsMap;
import dradelor.sdk.support.cover.a;

/**
 * The launcher: starts the app that the intent names, else the home app, and shows its page under
 * a cover. In a debuggable build the debug server runs while it lives.
 */
public class MainActivity extends FragmentActivity implements EsManager.Host {

    /**
     * Turned on with true in onCreate and off with false in onDestroy, each only when L.DEBUG is
     * set.
     */
    private final DebugServerSwitch debugServer = new DebugServerSwitch();
    /**
     * Stays null until showPage runs, so the lifecycle hooks skip it until then. Each showPage
     * replaces it.
     */
    private PageFragment pageFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (L.DEBUG) {
            debugServer.onCallback(true);
        }
        String pkg = getIntent().getStringExtra(EsManager.EXTRA_PKG);
        // A missing or empty extra falls back to this package, which createCover then treats as
        // home.
        if (TextUtils.isEmpty(pkg)) {
            pkg = getPackageName();
        }
        // Set before start so that a Host is in place while start runs.
        EsManager.get().setHost(this);
        EsManager.get().start(new EsData(pkg, new EsMap()));
    }

    @Override
    public a createCover(String pkg) {
        ViewGroup root = findViewById(R.id.root);
        // This package gets cover_home and any other gets cover_loading. For example, pkg
        // "com.other" shows the loading cover.
        int layout = getPackageName().equals(pkg) ? R.layout.cover_home : R.layout.cover_loading;
        // Passing root with attachToRoot false takes layout params from root. The view is attached
        // by the explicit addView below.
        View cover = LayoutInflater.from(this).inflate(layout, root, false);
        root.addView(cover);
        // The layout's root view must implement a, or this cast throws ClassCastException.
        return (a) cover;
    }

    @Override
    public void showPage(EsPageView page) {
        pageFragment = new PageFragment(page);
        // commitNow attaches the fragment before onPageVisible is called. replace drops the
        // previous PageFragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.page_container, pageFragment).commitNow();
        // If the activity is already resumed, onResume will not fire again, so visibility is given
        // now. Otherwise onResume does it.
        if (isResumed()) {
            pageFragment.onPageVisible();
        }
    }

    public PageFragment getPageFragment() {
        return pageFragment;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pageFragment != null) {
            pageFragment.onPageVisible();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (pageFragment != null) {
            pageFragment.onPageInvisible();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the host only while it is still this, so a newer MainActivity that set itself
        // first is not undone.
        if (EsManager.get().getHost() == this) {
            EsManager.get().setHost(null);
        }
        if (L.DEBUG) {
            debugServer.onCallback(false);
        }
        super.onDestroy();
    }
}
