/*
 * Owns one debug HTTP server and its route table. Routes go into the table through addRoute, and
 * start builds a new DebugServer around that same table, so routes registered earlier survive a
 * stop and a later start. The started flag blocks a second start and becomes true only after the
 * server's start returns without an IOException.
 */
package app.debug;

import app.debug.server.DebugServer;
import app.debug.server.RequestHandler;
import app.debug.server.RouteTable;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

public class DebugServerManager {

    private DebugServer server;
    private final RouteTable router = new RouteTable();
    private boolean started = false;

    public synchronized void start(Context context) {
        if (started) {
            Log.w("DebugServerManager", "Server already started");
            return;
        }

        try {
            // 创建并启动服务器
            server = new DebugServer(router);
            server.start();
            // Set only after server.start() succeeds; on IOException it stays false, so a later
            // start call tries again.
            started = true;

            Log.i("DebugServerManager", "DebugServer started successfully");
        } catch (IOException e) {
            Log.e("DebugServerManager", "Failed to start server: " + e.getMessage());
            started = false;
        }
    }

    public synchronized void addRoute(String method, String pattern, RequestHandler handler) {
        router.register(method, pattern, handler);
    }

    /**
     * 检查服务器是否正在运行
     * @return 服务器是否正在运行
     */
    public boolean isRunning() {
        return started;
    }

    /**
     * 启动服务器
     */
    public synchronized void restart() {
        start(null);
    }

    public synchronized void stop() {
        if (server != null && started) {
            server.stop();
            server = null;
            started = false;
        }
    }
}
