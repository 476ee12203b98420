package com.tencent.mtt.hippy.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Hippy's array (the engine is not in this repository).
 */
public class HippyArray {

    private final List<Object> values = new ArrayList<>();

    public void pushObject(Object value) {
        values.add(value);
    }

    public int size() {
        return values.size();
    }

    public double getDouble(int index) {
        return ((Number) values.get(index)).doubleValue();
    }
}
