/*
 * Process-wide registry, held in a lazily loaded singleton, that creates EsHttpServer instances
 * and finds them by the id it assigns. Servers are never removed, so a stopped server can still be
 * fetched, while an unknown id throws.
 */
package app.server;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class EsHttpServerManager {
    private static final AtomicInteger nextId = new AtomicInteger(0);
    private final Map<Integer, EsHttpServer> servers = new HashMap<>(5);

    private EsHttpServerManager() {

    }

    private static final class Holder {
        private static final EsHttpServerManager instance = new EsHttpServerManager();
    }

    public static EsHttpServerManager getInstance() {
        return EsHttpServerManager.Holder.instance;
    }

    public EsHttpServer getServer(int pageId) {
        EsHttpServer server = servers.get(pageId);
        if (server == null) {
            throw new RuntimeException("can not find server with id " + pageId);
        }
        return server;
    }

    public EsHttpServer createServer(File rootDir) {
        EsHttpServer server = new EsHttpServer();
        server.setRootDir(rootDir);
        // incrementAndGet on a counter that starts at 0, so the first id is 1 and the next is 2.
        int id = nextId.incrementAndGet();
        servers.put(id, server);
        server.setPageId(id);
        return server;
    }

    public void stopServer(int pageId) {
        //只停止server，不移除
        getServer(pageId).stop();
    }
}
