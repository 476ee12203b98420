package dradelor.sdk.core;

import dradelor.sdk.support.args.EsMap;

/**
 * Stand-in for the engine's launch data (the engine is not in this repository): the app to start
 * and its arguments.
 */
public class EsData {

    private final String pkg;
    private final EsMap args;

    public EsData(String pkg, EsMap args) {
        this.pkg = pkg;
        this.args = args;
    }

    /** The app's package. */
    public String i() {
        return pkg;
    }

    public EsMap getArgs() {
        return args;
    }
}
