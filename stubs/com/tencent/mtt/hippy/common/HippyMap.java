package com.tencent.mtt.hippy.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Hippy's map (the engine is not in this repository).
 */
public class HippyMap {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public void pushObject(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public Set<String> keySet() {
        return values.keySet();
    }
}
