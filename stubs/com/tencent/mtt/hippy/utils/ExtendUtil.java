package com.tencent.mtt.hippy.utils;

/**
 * Stand-in for Hippy's view helpers (the engine is not in this repository).
 */
public class ExtendUtil {

    public static boolean stateContainsAttribute(int[] states, int attr) {
        if (states != null) {
            for (int state : states) {
                if (state == attr) {
                    return true;
                }
            }
        }
        return false;
    }
}
