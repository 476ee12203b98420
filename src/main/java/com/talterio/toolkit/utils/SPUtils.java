/*
 * Wraps named SharedPreferences without caching them.
 */
package com.talterio.toolkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences of one name in the current Application; writes are applied at once in memory.
 */
public final class SPUtils {
	private final String name;

	private SPUtils(String name) {
		this.name = name;
	}

	private SharedPreferences prefs() {
		// Looked up on every call through Utils.getApp, so Utils.init must have run first or this
		// throws NullPointerException.
		return Utils.getApp().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static SPUtils getInstance(String name) {
		// Returns a new wrapper each time. Instances for the same name share one file.
		return new SPUtils(name);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs().getBoolean(key, defValue);
	}

	public String getString(String key, String defValue) {
		return prefs().getString(key, defValue);
	}

	public void put(String key, String value) {
		// apply updates memory at once and writes to disk in the background.
		prefs().edit().putString(key, value).apply();
	}

	public void put(String key, boolean value) {
		prefs().edit().putBoolean(key, value).apply();
	}
}
