/*
 * Stores the Application for the other helpers. Its lifecycle callbacks keep ACTIVITIES ordered so
 * that the last entry is the most recently created or resumed live activity.
 */
package com.talterio.toolkit.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.LinkedList;

/**
 * Holds the Application and tracks its live activities, the last resumed at the end.
 */
public final class Utils {
	private static Application app;
	/**
	 * Package-private so ActivityUtils can read it. For example, A resumed then B created gives
	 * [A, B]. After B is destroyed it is [A].
	 */
	static final LinkedList<Activity> ACTIVITIES = new LinkedList<>();

	private Utils() {
	}

	public static void init(Application application) {
		app = application;
		// Cleared so a repeated init starts from an empty list.
		ACTIVITIES.clear();
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				moveToTop(activity);
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
				moveToTop(activity);
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				ACTIVITIES.remove(activity);
			}
		});
	}

	/**
	 * remove then addLast keeps each activity in the list at most once.
	 */
	private static void moveToTop(Activity activity) {
		ACTIVITIES.remove(activity);
		ACTIVITIES.addLast(activity);
	}

	public static Application getApp() {
		// Null until init runs.
		return app;
	}
}
