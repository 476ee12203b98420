package dradelor.sdk.core.internal;

import java.io.File;

/**
 * Stand-in for the engine's folders (the engine is not in this repository).
 */
public class SdkDirs {

    /** The engine's root folder in the app's private files. */
    public static File getRootDir() {
        File dir = new File(EsManager.get().getContext().getFilesDir(), "dradelor");
        dir.mkdirs();
        return dir;
    }
}
