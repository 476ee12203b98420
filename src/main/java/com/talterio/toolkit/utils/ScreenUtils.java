/*
 * Reads the default display's size through the WindowManager.
 */
package com.talterio.toolkit.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public final class ScreenUtils {
	private ScreenUtils() {
	}

	/**
	 * The width in pixels of the window area the app gets.
	 */
	public static int getAppScreenWidth() {
		WindowManager wm = (WindowManager) Utils.getApp().getSystemService(Context.WINDOW_SERVICE);
		Point point = new Point();
		// getSize reports the area the app can use, leaving out system decorations such as a
		// navigation bar.
		wm.getDefaultDisplay().getSize(point);
		return point.x;
	}
}
