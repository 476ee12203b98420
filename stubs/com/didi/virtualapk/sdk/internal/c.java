package com.didi.virtualapk.sdk.internal;

/**
 * Stand-in for the plugin loader's loaded plugin (the loader is not in this repository).
 */
public class c {

    private final String pkg;
    private final String url;

    public c(String pkg, String url) {
        this.pkg = pkg;
        this.url = url;
    }

    /** The plugin's package. */
    public String r() {
        return pkg;
    }

    public String getUrl() {
        return url;
    }
}
