package com.tencent.mtt.hippy.utils;

import android.content.res.Resources;

/**
 * Stand-in for Hippy's pixel helper (the engine is not in this repository).
 */
public class PixelUtil {

    public static float dp2px(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static int dp2pxInt(float dp) {
        return Math.round(dp2px(dp));
    }
}
