package dradelor.sdk.core;

/**
 * Stand-in for the engine's image settings (the engine is not in this repository).
 */
public class f {

    private static final f INSTANCE = new f();

    private volatile boolean relieveImageSize;

    public static f a() {
        return INSTANCE;
    }

    /** Lets images load past their view's size. */
    public void e(boolean relieve) {
        relieveImageSize = relieve;
    }

    public boolean isRelieveImageSize() {
        return relieveImageSize;
    }
}
