/*
 * Full-screen cover that plays a splash animation, fades out when allowed, and on failure shows an
 * error panel with version, device, channel, time and, if one was fetched, the exit IP. Four flags
 * keep it on screen: isLoaded, isSplashShowing, hasError and isWaitingEnd; any one being true is
 * enough. The overrides a through e set these flags, and b clears isWaitingEnd and fades the cover
 * out only when the other three are false. After an error, the IP is fetched on a worker thread,
 * which then hands back to the UI thread to draw the error panel.
 */
package com.jalrevio.runtime.views.cover;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalrevio.runtime.utils.ScreenScaler;
import com.quark.yun.tv.R;
import com.talterio.toolkit.utils.ThreadUtils;
import com.talterio.toolkit.utils.log.L;

import dradelor.sdk.core.internal.h;
import dradelor.sdk.support.EsException;
import dradelor.sdk.support.core.EsProxy;
import dradelor.sdk.support.cover.a;
import dradelor.sdk.support.lottie.LottieAnimationView;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MyCustomCoverView extends FrameLayout implements a {
    private boolean isLoaded = false;
    private boolean isSplashShowing = false;//闪屏加载中
    private boolean hasError = false;
    /**
     * Starts true, so checkNextStep cannot close the cover until b has cleared it.
     */
    private boolean isWaitingEnd = true;
    private Context context;
    private LottieAnimationView lottieView;
    /**
     * Wait before fading out: 1300 ms normally, set to 0 when the splash ends so a later close
     * fades at once.
     */
    private int fadeOutDelayMs = 1300;

    public MyCustomCoverView(@NonNull Context context, @Nullable AttributeSet set) {
        super(context, set);
        this.context = context;
    }

    /**
     * If nothing holds the cover, it closes. Otherwise, after an error, the exit IP is fetched once,
     * and that fetch then shows the error details.
     */
    private void checkNextStep() {
        if (!shouldShowCover()) {
            b();
        } else {
            if (hasError && !ipRequested) {
                requestExternalIp();
            }
        }
    }

    private void playSplashAnimation() {
        lottieView = new LottieAnimationView(getContext());
        // Any exception thrown while building or starting the animation is caught in a and treated
        // as an error.
        lottieView.setAnimation("data.json");
        lottieView.setImageAssetsFolder("images/");
        addView(lottieView);
        lottieView.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // When the splash ends, checkNextStep either closes the cover or, after an error,
                // starts the IP fetch.
                isSplashShowing = false;
                fadeOutDelayMs = 0;
                checkNextStep();
            }
        });
        lottieView.playAnimation();
    }

    /**
     * Written on the fetch thread and read on the UI thread in showErrorInfo.
     */
    private String exitIp;

    private void showErrorInfo() {
        if (context == null) {
            return;
        }

        if (!shouldShowCover()) {
            return;
        }
        // With attachToRoot true, inflate adds the panel to this cover and returns the cover
        // itself, so the lookups below search the whole cover.
        View errView = LayoutInflater.from(context).inflate(R.layout.my_custom_error_view, this, true);
        TextView tvVersionName = errView.findViewById(R.id.tv_tip_versionname);
        TextView tvModels = errView.findViewById(R.id.tv_tip_models);
        TextView tvBrand = errView.findViewById(R.id.tv_tip_brand);
        TextView tvChannel = errView.findViewById(R.id.tv_tip_channel);
        TextView tvTime = errView.findViewById(R.id.tv_tip_time);
        TextView tvIp = errView.findViewById(R.id.tv_tip_ip);
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            tvVersionName.setText("版本名称: " + pi.versionName + "  |  " + EsProxy.get().getDradeLorVersionName());
        } catch (Exception e) {
            L.logE("获取版本名称失败: ------>" + e.getMessage());
            tvVersionName.setText(EsProxy.get().getDradeLorVersionName());
        }
        tvModels.setText("机型信息: " + Build.MODEL);
        tvBrand.setText("品牌信息: " + Build.BRAND);


        tvChannel.setText("当前渠道: " + h.k().m());


        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = simpleDateFormat.format(date);

        tvTime.setText("当前时间: " + formattedDate);


        // The IP row is hidden when the fetch failed or returned no usable address.
        if (TextUtils.isEmpty(exitIp)) {
            tvIp.setVisibility(GONE);
        } else {
            tvIp.setVisibility(VISIBLE);
            tvIp.setText("出口ip: " + exitIp);
        }


        // The panel is scaled once, after its texts are set.
        ScreenScaler.setDesignWidth(1920F);
        ScreenScaler.scaleView(errView);
    }

    private boolean shouldShowCover() {
        return isLoaded || isSplashShowing || hasError || isWaitingEnd;
    }

    private void refreshErrorInfo() {
        showErrorInfo();
    }

    private boolean ipRequested = false;

    /**
     * ipRequested makes the fetch one-shot, so this path draws the error panel at most once.
     */
    private void requestExternalIp() {
        if (ipRequested) {
            return;
        }
        getExternalIPWithOkHttp();
        ipRequested = true;
    }

    @Override
    public void a(Serializable serializable) {
        // The flag is raised before playing so that a setup exception can lower it and record an
        // error instead.
        isSplashShowing = true;
        try {
            playSplashAnimation();
        } catch (Exception e) {
            L.logEF("splash", e);
            isSplashShowing = false;
            hasError = true;
            checkNextStep();
        }
    }

    @Override
    public void b() {
        isWaitingEnd = false;
        // If the load, splash or error flag still holds the cover, it stays, and a later
        // checkNextStep call retries the close.
        if (shouldShowCover()) {
            return;
        }
        postDelayed(this::fadeOutAndRemove, fadeOutDelayMs);

    }

    private void fadeOutAndRemove() {
        // Fades to alpha 0 over 500 ms, then clears the background and detaches from the parent;
        // each step has its own catch, so one failing does not skip the other.
        animate().alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                try {
                    MyCustomCoverView.this.setBackground(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    ((ViewGroup) getParent()).removeView(MyCustomCoverView.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void c(String s) {
        // c alone keeps the cover showing until e clears the flag.
        isLoaded = true;
    }

    @Override
    public void d(EsException e) {
        // hasError is never cleared in this class, so after d the cover stays up.
        this.hasError = true;
        isWaitingEnd = true;
        // While the splash plays, the fetch waits for the animation end through a listener that
        // removes itself after one run; otherwise it starts now.
        if (isSplashShowing) {
            if (lottieView != null) {
                lottieView.addAnimatorListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation, boolean isReverse) {
                        if (hasError) {
                            requestExternalIp();
                        }
                        lottieView.removeAnimatorListener(this);
                    }
                });
            }
        } else {
            requestExternalIp();
        }
    }

    @Override
    public void e() {
        // e clears isLoaded and lets checkNextStep close the cover or begin the error fetch.
        isLoaded = false;

        checkNextStep();
    }


    //获取外网信息
    public void getExternalIPWithOkHttp() {
        new Thread(this::fetchExternalIp).start();
    }

    private void fetchExternalIp() {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url("https://checkip.amazonaws.com/").build();
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                String outputIP = response.body().string();
                // The reply is taken as an address only if it contains a newline, which is
                // stripped.
                if (outputIP.contains("\n")) {
                    L.logD("当前出口ip: " + outputIP);
                    exitIp = outputIP.replace("\n", "");
                }
            }
        } catch (IOException e) {
            L.logE("获取外网回调失败: ------>" + e.getMessage());
        } finally {
            // Runs whether the fetch succeeded or failed, so the error panel is drawn once per
            // fetch, with or without an IP.
            ThreadUtils.runOnUiThread(this::refreshErrorInfo);
        }
    }

}
