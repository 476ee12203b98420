/*
 * Builds a display label for the current build flavor, as SoLoadHandler reports it: the cast
 * flavor and the drive flavor each get their own prefix plus a version suffix, and any other
 * flavor gets an empty string.
 */
package com.jalrevio.runtime.utils;

import android.content.Context;
import android.text.TextUtils;

import dradelor.sdk.core.internal.h;

public class VersionLabel {

    /**
     * 根据当前版本类型生成显示标签，末尾为版本名的后三位（为空时为000）
     */
    public static String buildLabel(Context context, String versionName) {
        if (SoLoadHandler.isCastFlavor()) {
            String suffix = "000";
            if (!TextUtils.isEmpty(versionName)) {
                // For example, 1.2.345 yields the suffix 345.
                suffix = versionName.substring(versionName.length() - 3);
            }
            return "示例应用(" + h.k().t() + ") " + suffix;
        } else if (SoLoadHandler.isDriveFlavor()) {
            String suffix = "000";
            if (!TextUtils.isEmpty(versionName)) {
                suffix = versionName.substring(versionName.length() - 3);
            }
            return "示例云盘电视版 " + suffix;
        } else {
            return "";
        }
    }
}
