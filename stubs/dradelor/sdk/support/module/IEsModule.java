package dradelor.sdk.support.module;

import android.content.Context;

/**
 * Stand-in for the engine's JS module type (the engine is not in this repository).
 */
public interface IEsModule {

    void init(Context context);

    void destroy();
}
