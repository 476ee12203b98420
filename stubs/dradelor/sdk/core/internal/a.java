package dradelor.sdk.core.internal;

import java.io.File;

/**
 * Stand-in for the engine's cache folder (the engine is not in this repository).
 */
public class a {

    public static File a() {
        return new File(EsManager.get().getContext().getCacheDir(), "dradelor");
    }
}
