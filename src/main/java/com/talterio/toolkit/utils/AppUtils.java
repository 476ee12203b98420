/*
 * Restarts the app through its launch intent, optionally ending the process.
 */
package com.talterio.toolkit.utils;

import android.content.Context;
import android.content.Intent;

public final class AppUtils {
	private AppUtils() {
	}

	/**
	 * Starts the app's launch activity in a new, cleared task; with kill, the process then ends.
	 */
	public static void relaunchApp(boolean kill) {
		Context app = Utils.getApp();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The intent is null when the package has no launcher activity, and then nothing happens.
		if (intent == null) {
			return;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		app.startActivity(intent);
		// The kill comes after startActivity so the start request has been sent first.
		if (kill) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
