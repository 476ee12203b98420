/*
 * Provides a static init that ignores both of its arguments and only logs a fixed message.
 */
package com.jalrevio.runtime.dlna;

import static com.talterio.toolkit.utils.log.L.logIF;

import android.app.Application;

public class DlnaHelper {

    public static void init(Application app, String apiKey) {
        logIF("dlna none");
    }
}
