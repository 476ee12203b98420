/*
 * Loading overlay that replaces its text with a load-error message once ten seconds have passed
 * after inflation, or as soon as d receives an EsException. Both paths post this view as a
 * Runnable to the same handler, so run shows the message on the thread that built the view. b
 * cancels every pending post and removes the view from its parent, and detaching also cancels
 * them, so the timeout cannot fire afterwards.
 */
package com.jalrevio.runtime.views.cover;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quark.yun.tv.R;

import dradelor.sdk.support.EsException;
import dradelor.sdk.support.cover.a;

import java.io.Serializable;

public class LoadingCoverView extends RelativeLayout implements a, Runnable {

    /**
     * The timer starts in onFinishInflate, so it runs only for a view inflated from XML.
     */
    private final int timeoutMs = 10000;
    private final Handler handler = new Handler();

    public LoadingCoverView(Context context, AttributeSet set) {
        this(context, set, 0);
    }

    public LoadingCoverView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
    }

    private void showLoadError() {
        TextView tv = findViewById(R.id.tv_info);
        if (tv == null) {
            return;
        }
        tv.setText(R.string.es_load_err_msg);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        handler.postDelayed(this, timeoutMs);
    }

    @Override
    public void a(Serializable serializable) {

    }

    @Override
    public void b() {
        handler.removeCallbacksAndMessages(null);
        ((ViewGroup) getParent()).removeView(this);
    }

    @Override
    public void c(String s) {

    }

    @Override
    public void d(EsException e) {
        handler.post(this);
    }

    @Override
    public void e() {

    }

    @Override
    public void run() {
        // 超时或加载出错时显示错误提示
        showLoadError();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }
}
