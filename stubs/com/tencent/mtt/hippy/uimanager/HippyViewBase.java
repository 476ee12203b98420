package com.tencent.mtt.hippy.uimanager;

/**
 * Stand-in for Hippy's view type (the engine is not in this repository).
 */
public interface HippyViewBase {

    NativeGestureDispatcher getGestureDispatcher();

    void setGestureDispatcher(NativeGestureDispatcher dispatcher);
}
