/*
 * Turns a boolean switch into starting or stopping the debug server. True lazily creates a manager
 * with four POST routes and starts it if it is not running; false stops a running manager.
 */
package app.debug;

import app.switches.SwitchListener;

import app.debug.handler.EmptyResponseHandler;
import app.debug.handler.SoAndPluginListHandler;
import app.debug.handler.SoUploadHandler;
import app.debug.handler.UploadPluginHandler;

import com.talterio.toolkit.utils.log.L;

public class DebugServerSwitch implements SwitchListener.Callback<Boolean> {

    private volatile DebugServerManager manager;

    private synchronized void startManager() {
        // The manager and its routes are created once, and later switch-ons reuse it, so each
        // route is registered a single time.
        if (manager == null) {
            manager = new DebugServerManager();
            manager.addRoute("POST", "/api/v1/hello", new EmptyResponseHandler());
            manager.addRoute("POST", "/api/v1/status", new SoAndPluginListHandler());
            manager.addRoute("POST", "/api/v1/uploadSo", new SoUploadHandler());
            manager.addRoute("POST", "/api/v1/uploadPlugin", new UploadPluginHandler());
        }
        if (!manager.isRunning()) {
            manager.restart();
        }
    }

    private synchronized void stopManager() {
        if (manager != null && manager.isRunning()) {
            manager.stop();
        }
    }

    @Override
    public void onCallback(Boolean newState) {
        L.logIF("DebugServerSwitch: " + newState);
        // newState is unboxed here, so a null value throws NullPointerException.
        if (newState) {
            startManager();
        } else {
            stopManager();
        }
    }
}
