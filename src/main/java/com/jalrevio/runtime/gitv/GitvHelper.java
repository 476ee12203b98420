/*
 * Exposes a static init hook for the Application; its body is empty, so calling it has no effect.
 */
package com.jalrevio.runtime.gitv;

import android.app.Application;

public class GitvHelper {

    public static void init(Application app) {
    }
}
