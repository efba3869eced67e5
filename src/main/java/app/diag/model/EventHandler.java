package app.diag.model;

/**
 * Receives events from the engine once registered.
 */
public interface EventHandler {
    /** Activates the handler; it registers itself with the engine. */
    void init();

    /** Returns true when the event is handled here, false to leave it to other handlers. */
    boolean accept(Event event);
}
