package app.diag.model;

/**
 * The registry side of the event engine.
 */
public interface EventController {
    void addHandler(EventHandler handler);

    void removeHandler(EventHandler handler);

    /** Ends dispatching; may be called from a handler on the dispatch thread. */
    void stop();

    /** Activates the handler (its init()) on the dispatch thread, in turn with queued events. */
    void post(EventHandler handler);
}
