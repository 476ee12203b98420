package com.tencent.mtt.hippy.uimanager;

import android.content.Context;
import android.view.View;

import com.tencent.mtt.hippy.common.HippyMap;

/**
 * Stand-in for Hippy's view controller (the engine is not in this repository): makes the view of
 * a page node and hears its focus changes.
 */
public abstract class HippyViewController<T extends View> {

    protected abstract View createViewImpl(Context context);

    protected View createViewImpl(Context context, HippyMap params) {
        return createViewImpl(context);
    }

    /** Makes the view; the engine then applies the props and relays focus changes here. */
    public View createView(Context context, HippyMap params) {
        View view = createViewImpl(context, params);
        view.setFocusable(true);
        view.setOnFocusChangeListener(this::onFocusChange);
        return view;
    }

    public void onFocusChange(View view, boolean hasFocus) {
    }
}
