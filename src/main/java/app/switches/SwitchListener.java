/*
 * Holds the generic Callback that receives a switch's new state value.
 */
package app.switches;

/**
 * A switch whose state changes reach a callback.
 */
public interface SwitchListener {

    interface Callback<T> {
        void onCallback(T newState);
    }
}
