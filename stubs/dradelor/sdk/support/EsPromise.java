package dradelor.sdk.support;

/**
 * Stand-in for the engine's promise to a JS call (the engine is not in this repository).
 */
public interface EsPromise {

    void resolve(Object value);
}
