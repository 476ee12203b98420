/*
 * Holds a config-skipping hook whose only action is passing a fixed message to L.logIF.
 */
package com.jalrevio.runtime.usb;

import android.content.Context;

import com.talterio.toolkit.utils.log.L;

public final class UsbConfig {

    public static void skipConfig(Context context) {
        L.logIF("skip config");
    }


}
