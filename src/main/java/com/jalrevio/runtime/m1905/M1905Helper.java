/*
 * Exposes a static init hook for the Application; its body is empty, so calling it has no effect.
 */
package com.jalrevio.runtime.m1905;

import android.app.Application;

public class M1905Helper {

    public static void init(Application app) {
    }
}
