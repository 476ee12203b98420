package dradelor.sdk.support.args;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the engine's argument map (the engine is not in this repository).
 */
public class EsMap {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public void pushObject(String key, Object value) {
        values.put(key, value);
    }

    public void pushString(String key, String value) {
        values.put(key, value);
    }

    public void pushInt(String key, int value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public int size() {
        return values.size();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
