package dradelor.sdk.core.internal;

/**
 * Stand-in for the engine's settings (the engine is not in this repository): API host and channel.
 */
public class h {

    private static final h INSTANCE = new h();

    private volatile String apiHost;

    public static h k() {
        return INSTANCE;
    }

    /** Points the engine's API at host. */
    public void L(String host) {
        apiHost = host;
    }

    public String getApiHost() {
        return apiHost;
    }

    /** The channel this build was made for. */
    public String m() {
        return "default";
    }
}
