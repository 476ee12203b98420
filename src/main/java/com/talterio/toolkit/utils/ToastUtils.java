/*
 * Shows short toasts from any thread.
 */
package com.talterio.toolkit.utils;

import android.widget.Toast;

public final class ToastUtils {
	private ToastUtils() {
	}

	public static void showShort(String text) {
		// Goes through runOnUiThread because a Toast must be made on a looper thread.
		ThreadUtils.runOnUiThread(() -> Toast.makeText(Utils.getApp(), text, Toast.LENGTH_SHORT).show());
	}
}
