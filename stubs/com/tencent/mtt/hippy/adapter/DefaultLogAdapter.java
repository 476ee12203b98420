package com.tencent.mtt.hippy.adapter;

import android.util.Log;

/**
 * Stand-in for Hippy's log adapter (the engine is not in this repository): writes the engine's
 * log lines to the Android log.
 */
public class DefaultLogAdapter {

    public void log(String level, String msg) {
        Log.println("E".equals(level) ? Log.ERROR : "W".equals(level) ? Log.WARN : Log.INFO, "Hippy", msg);
    }
}
