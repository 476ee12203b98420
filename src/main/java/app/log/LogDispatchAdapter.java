/*
 * Logs each message through the default adapter, then hands the same level and text to every
 * registered LogListener, if the listener set is not null.
 */
package app.log;

import com.tencent.mtt.hippy.adapter.DefaultLogAdapter;

import dradelor.sdk.core.internal.EsManager;

import java.util.Set;

public class LogDispatchAdapter extends DefaultLogAdapter {

    @Override
    public void log(String level, String msg) {
        super.log(level, msg);
        //分发hippy的日志
        Set<LogListener> listeners = EsManager.get().getLogListeners();
        if (listeners == null) {
            return;
        }
        for (LogListener listener: listeners) {
            listener.log(level, msg);
        }
    }
}
