/*
 * Keeps debug overrides, currently the API host, in a private SharedPreferences file reached
 * through a lazily created singleton. Every read and write goes through getPreferences, which
 * reuses a softly held SharedPreferences instance and reopens it from the application context once
 * that reference has been cleared.
 */
package com.jalrevio.runtime.debug;

import android.content.Context;
import android.content.SharedPreferences;

import com.talterio.toolkit.utils.Utils;

import java.lang.ref.SoftReference;

public class DebugConfig {

    /**
     * Held softly, so the cached instance may be dropped under memory pressure and then reopened
     * on the next access.
     */
    private SoftReference<SharedPreferences> cachedPreferences;

    private DebugConfig() {
    }

    public static DebugConfig getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private SharedPreferences getPreferences(Context c) {
        SharedPreferences result;
        // Both the reference and its referent are checked, because a SoftReference can be cleared
        // at any time after it is created.
        if (cachedPreferences != null && (result = cachedPreferences.get()) != null) {
            return result;
        }
        result = c.getSharedPreferences("dradelor_debug", Context.MODE_PRIVATE);
        cachedPreferences = new SoftReference<>(result);
        return result;
    }

    private String getString(String key, String def) {
        return getPreferences(Utils.getApp()).getString(key, def);
    }

    /**
     * Returns null when no host was ever stored, but an empty string after setApiHost("").
     */
    public String getApiHost() {
        return getString("d_api", null);
    }

    public void putString(String key, String value) {
        getPreferences(Utils.getApp()).edit()
                .putString(key, value)
                .apply();
    }

    /**
     * 设置接口host
     */
    public void setApiHost(String host) {
        putString("d_api", host);
    }

    private static final class InstanceHolder {
        private static final DebugConfig INSTANCE = new DebugConfig();
    }
}
