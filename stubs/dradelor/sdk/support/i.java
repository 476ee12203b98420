package dradelor.sdk.support;

/**
 * Stand-in for the engine's so manager type (the engine is not in this repository).
 */
public interface i {

    /** Registers the so zip of a tag and abi, found at url. */
    void d(String tag, String abi, String url);
}
