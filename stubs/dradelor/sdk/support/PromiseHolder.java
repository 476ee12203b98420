package dradelor.sdk.support;

/**
 * Stand-in for the engine's promise helper (the engine is not in this repository).
 */
public class PromiseHolder {

    private final EsPromise promise;
    private Object data;

    private PromiseHolder(EsPromise promise) {
        this.promise = promise;
    }

    public static PromiseHolder create(EsPromise promise) {
        return new PromiseHolder(promise);
    }

    public PromiseHolder singleData(Object data) {
        this.data = data;
        return this;
    }

    public void sendSuccess() {
        promise.resolve(data);
    }
}
