package com.tencent.extend;

/**
 * Stand-in for the engine's config manager type (the engine is not in this repository).
 */
public abstract class ESBaseConfigManager {

    public abstract void doConfigs(String config);

    public abstract boolean IsShakeSelf();

    public abstract boolean IsListShakeSelf();

    public abstract int getFocusBorderType();

    public abstract int getMinRuntime();
}
