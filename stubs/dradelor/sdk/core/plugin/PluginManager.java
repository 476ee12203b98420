package dradelor.sdk.core.plugin;

import com.didi.virtualapk.sdk.internal.c;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the engine's plugin manager (the engine is not in this repository): it keeps the
 * packages of the local plugins added to it, one each, for the plugin loader to list; it loads no
 * plugin code.
 */
public class PluginManager {

    private static final PluginManager INSTANCE = new PluginManager();

    private final List<c> plugins = new CopyOnWriteArrayList<>();

    public static PluginManager getInstance() {
        return INSTANCE;
    }

    public void addLocalPlugin(String pkg, String url) {
        plugins.removeIf(p -> p.r().equals(pkg));
        plugins.add(new c(pkg));
    }

    public List<c> getPlugins() {
        return plugins;
    }

    /** Forgets every plugin; the engine stand-in calls it when it starts. */
    public void reset() {
        plugins.clear();
    }
}
