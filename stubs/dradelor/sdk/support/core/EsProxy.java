package dradelor.sdk.support.core;

import dradelor.sdk.core.internal.EsManager;

/**
 * Stand-in for the engine's proxy (the engine is not in this repository).
 */
public class EsProxy {

    private static final EsProxy INSTANCE = new EsProxy();

    public static EsProxy get() {
        return INSTANCE;
    }

    public dradelor.sdk.support.i getSoManager() {
        return EsManager.get().getSoManager();
    }

    public String getDradeLorVersionName() {
        return "1.0.0-standin";
    }
}
