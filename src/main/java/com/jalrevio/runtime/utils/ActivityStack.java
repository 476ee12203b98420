/*
 * Tracks the app's live activities so they can all be closed at once. register hooks the singleton
 * into an Application's lifecycle callbacks; from then on, creation appends an activity to the
 * list and destruction removes it, and finishAll walks the list and finishes each one still
 * running. Activities created before register is called are never tracked.
 */
package com.jalrevio.runtime.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedList;

public class ActivityStack implements Application.ActivityLifecycleCallbacks {

    /**
     * Holds activities in creation order, which is also the order finishAll closes them in.
     */
    private final LinkedList<Activity> activities = new LinkedList<>();

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        return InstanceHolder.instance;
    }

    public void finishAll() {
        for (Activity activity : activities) {
            if (activity != null && !activity.isFinishing()) {
                // isDestroyed exists only from API 17, so older devices rely on the isFinishing
                // check alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (activity.isDestroyed()) {
                        continue;
                    }
                }
                activity.finish();
                // Zero for both animations closes the activity with no transition.
                activity.overridePendingTransition(0, 0);
            }
        }
    }

    public void register(Application app) {
        app.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        activities.remove(activity);
    }

    /**
     * The holder class defers building the singleton until getInstance first touches it, and class
     * initialization makes that happen once.
     */
    private static final class InstanceHolder {

        private static final ActivityStack instance = new ActivityStack();
    }
}
