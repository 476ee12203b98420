package dradelor.sdk.support.cover;

import dradelor.sdk.support.EsException;

import java.io.Serializable;

/**
 * Stand-in for the engine's cover type (the engine is not in this repository): the view that
 * covers an app while it starts.
 */
public interface a {

    /** The home app's splash starts. */
    void a(Serializable serializable);

    /** The page is shown. */
    void b();

    /** Loading of the app starts. */
    void c(String pkg);

    /** The launch stopped. */
    void d(EsException e);

    /** Loading ended. */
    void e();
}
