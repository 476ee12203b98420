/*
 * Reads and writes the runtime's privacy-prompt flags and per-app license strings in the
 * preference store named app_runtime. Every accessor goes through getPrefs, which reuses a softly
 * held SPUtils instance and reopens the store once that reference has been cleared.
 */
package com.jalrevio.runtime.utils;

import com.talterio.toolkit.utils.SPUtils;

import java.lang.ref.SoftReference;

public class RuntimePrefs {

    private static SoftReference<SPUtils> prefsRef;

    public static boolean isShowPrivacy() {
        return getPrefs().getBoolean("pp_show", false);
    }

    public static boolean isShowOnce() {
        return getPrefs().getBoolean("pp_show_once", false);
    }

    public static String getPackageName() {
        return getPrefs().getString("pp_pkg", null);
    }

    public static String getAppLicense(String appId) {
        // The key is the appId plus a suffix, so each app has its own entry; an unset entry reads
        // as NONE.
        return getPrefs().getString(appId + "_app_license", "NONE");
    }

    private static SPUtils getPrefs() {
        SPUtils prefs = null;
        if (prefsRef != null && (prefs = prefsRef.get()) != null) {
            return prefs;
        }
        prefs = SPUtils.getInstance("app_runtime");
        prefsRef = new SoftReference<>(prefs);
        return prefs;
    }

    public static void setAppLicense(String appId, String license) {
        getPrefs().put(appId + "_app_license", license);
    }

    public static void setPrivacyShow(String pkg, boolean show) {
        // When show is false the stored package becomes an empty string, not null, so
        // getPackageName then returns empty rather than its null default.
        getPrefs().put("pp_pkg", show ? pkg : "");
        getPrefs().put("pp_show", show);
    }

    public static void setShowOnce(boolean show) {
        getPrefs().put("pp_show_once", show);
    }
}
