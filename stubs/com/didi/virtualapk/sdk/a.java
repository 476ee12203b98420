package com.didi.virtualapk.sdk;

import android.content.Context;

import com.didi.virtualapk.sdk.internal.c;

import dradelor.sdk.core.plugin.PluginManager;

import java.util.List;

/**
 * Stand-in for the plugin loader (the loader is not in this repository): it lists the plugins
 * that PluginManager added.
 */
public class a {

    private static final a INSTANCE = new a();

    public static a k(Context context) {
        return INSTANCE;
    }

    public List<c> h() {
        return PluginManager.getInstance().getPlugins();
    }
}
