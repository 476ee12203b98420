/*
 * Walks Utils's activity list from its newest end and skips any activity that is finishing or
 * destroyed, returning null when all are gone.
 */
package com.talterio.toolkit.utils;

import android.app.Activity;

public final class ActivityUtils {
	private ActivityUtils() {
	}

	/**
	 * The last resumed activity that is still alive, or null.
	 */
	public static Activity getTopActivity() {
		for (int i = Utils.ACTIVITIES.size() - 1; i >= 0; i--) {
			Activity activity = Utils.ACTIVITIES.get(i);
			if (!activity.isFinishing() && !activity.isDestroyed()) {
				return activity;
			}
		}
		return null;
	}
}
