package com.didi.virtualapk.sdk.internal;

/**
 * Stand-in for the plugin loader's loaded plugin (the loader is not in this repository).
 */
public class c {

    private final String pkg;

    public c(String pkg) {
        this.pkg = pkg;
    }

    /** The plugin's package. */
    public String r() {
        return pkg;
    }
}
