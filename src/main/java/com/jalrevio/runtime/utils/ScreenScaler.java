/*
 * Resizes a view tree laid out for a fixed design width so that it fits the actual screen width.
 * The shared static scale is screen width over design width, 1920 by default and replaced by
 * setDesignWidth; a 1280-pixel-wide screen gives 1280 / 1920 ≈ 0.667. scaleView recurses into
 * children first, then multiplies each view's layout params, padding and text size by that factor,
 * and does nothing while the factor is exactly 1. Each call scales the current values, so scaling
 * the same view twice shrinks it twice.
 */
package com.jalrevio.runtime.utils;

import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talterio.toolkit.utils.ScreenUtils;

public class ScreenScaler {

    private static float scale = 1F;

    static {
        scale = ScreenUtils.getAppScreenWidth() / 1920F;
    }

    private static void scaleLayoutParams(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Only positive sizes are scaled, so MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 stay as
        // they are.
        if (params.width > 0) {
            params.width = (int) (params.width * scale);
        }
        if (params.height > 0) {
            params.height = (int) (params.height * scale);
        }
        if (params instanceof ViewGroup.MarginLayoutParams) {
            final ViewGroup.MarginLayoutParams mlp = ((ViewGroup.MarginLayoutParams) params);
            if (mlp.leftMargin != 0) {
                mlp.leftMargin = (int) (mlp.leftMargin * scale);
            }
            if (mlp.topMargin != 0) {
                mlp.topMargin = (int) (mlp.topMargin * scale);
            }
            if (mlp.rightMargin != 0) {
                mlp.rightMargin = (int) (mlp.rightMargin * scale);
            }
            if (mlp.bottomMargin != 0) {
                mlp.bottomMargin = (int) (mlp.bottomMargin * scale);
            }
            // Relative margins only when one was set: setting one resolves left and right from them.
            if (mlp.isMarginRelative()) {
                mlp.setMarginEnd((int) (mlp.getMarginEnd() * scale));
                mlp.setMarginStart((int) (mlp.getMarginStart() * scale));
            }
        }
    }

    private static void scalePadding(View view) {
        // The int cast truncates: a 25-pixel padding at scale 0.667 becomes 16.
        final int paddingLeft = view.getPaddingLeft() != 0 ? (int) (view.getPaddingLeft() * scale) : 0;
        final int paddingTop = view.getPaddingTop() != 0 ? (int) (view.getPaddingTop() * scale) : 0;
        final int paddingRight = view.getPaddingRight() != 0 ? (int) (view.getPaddingRight() * scale) : 0;
        final int paddingBottom = view.getPaddingBottom() != 0 ? (int) (view.getPaddingBottom() * scale) : 0;
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    public static void scaleTextView(View view) {
        if (scale != 1F && view instanceof TextView) {
            final TextView tv = (TextView) view;
            final ViewGroup.LayoutParams lp = tv.getLayoutParams();
            // Uses the view's laid-out width and height, which are 0 before the first layout pass.
            lp.width = (int) (tv.getWidth() * scale);
            lp.height = (int) (tv.getHeight() * scale);
            tv.setLayoutParams(lp);
        }
    }

    private static void scaleTextSize(View view) {
        if (view instanceof TextView) {
            final TextView tv = (TextView) view;
            final float textSize = tv.getTextSize();
            final float lineHeight = tv.getLineHeight();
            final float ts = textSize * scale, lh = lineHeight * scale;
            // getTextSize returns pixels, so the scaled size is applied in COMPLEX_UNIT_PX to
            // avoid a second density conversion.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                tv.setLineHeight((int) lh);
            } else {
                // Before API 28 there is no setLineHeight, so the extra spacing is the scaled line
                // height minus the scaled text size, floored at zero.
                tv.setLineSpacing(Math.max(lh - ts, 0F), 1F);
            }
        }
    }

    public static void scaleView(View view) {
        if (scale != 1F) {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    scaleView(group.getChildAt(i));
                }
            }
            scaleLayoutParams(view);
            scalePadding(view);
            scaleTextSize(view);
        }
    }

    public static void setDesignWidth(float width) {
        // Replaces the static factor, so every later scaleView call from any class uses it.
        scale = ScreenUtils.getAppScreenWidth() / width;
    }

}
