package app.diag.model;

/**
 * The posting side of the event engine.
 */
public interface EventSink {
    /** Queues the event and returns at once. */
    void postEvent(Event event);

    /** Queues the event and blocks until a handler calls event.wake(). */
    void sendEvent(Event event);
}
