package com.tencent.mtt.hippy.uimanager;

/**
 * Stand-in for Hippy's gesture dispatcher (the engine is not in this repository).
 */
public class NativeGestureDispatcher {
}
