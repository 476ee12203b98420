/*
 * Declares the single callback through which engine log lines arrive, tagged by level.
 */
package app.log;

/**
 * Hears the engine's log lines.
 */
public interface LogListener {

    void log(String level, String msg);
}
