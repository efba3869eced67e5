package app.diag.model;

/**
 * An application event: a code (see EventCodes) and an optional value. A thread that sent the
 * event with EventSink.sendEvent waits until a handler calls wake(). The same instance may be
 * posted again later.
 */
public class Event {
    public final int code;
    public Object value;

    private boolean woken;

    public Event(int code) {
        this(code, null);
    }

    public Event(int code, Object value) {
        this.code = code;
        this.value = value;
    }

    public int asInt() {
        return ((Number) value).intValue();
    }

    public long asLong() {
        return ((Number) value).longValue();
    }

    public boolean asBoolean() {
        return ((Boolean) value).booleanValue();
    }

    public String asString() {
        return (String) value;
    }

    /** Releases the thread waiting in sendEvent for this event. */
    public synchronized void wake() {
        woken = true;
        notifyAll();
    }

    synchronized void clearWake() {
        woken = false;
    }

    synchronized void awaitWake() throws InterruptedException {
        while (!woken) {
            wait();
        }
    }
}
