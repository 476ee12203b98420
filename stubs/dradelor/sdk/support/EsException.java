package dradelor.sdk.support;

/**
 * Stand-in for the engine's launch error (the engine is not in this repository).
 */
public class EsException extends Exception {

    public EsException(String message) {
        super(message);
    }
}
