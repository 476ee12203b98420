package dradelor.sdk.core.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the engine's so manager (the engine is not in this repository): it keeps the url
 * registered for each tag and abi.
 */
public class SoManagerImpl implements dradelor.sdk.support.i {

    private final Map<String, Map<String, String>> soMap = new ConcurrentHashMap<>();

    @Override
    public void d(String tag, String abi, String url) {
        soMap.computeIfAbsent(tag, k -> new ConcurrentHashMap<>()).put(abi, url);
    }

    /** Tag to (abi to url). */
    public Map<String, Map<String, String>> getSoMap() {
        return soMap;
    }
}
