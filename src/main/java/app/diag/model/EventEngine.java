package app.diag.model;

import app.util.AppLog;

import java.util.LinkedList;
import java.util.Vector;

/**
 * Queues events and dispatches them on its own thread. Each event is offered to the registered
 * handlers, newest first, until one accepts it; an event nobody accepts is dropped. Handlers may
 * be added and removed while an event is being dispatched: a removed handler is not offered the
 * rest of that event, an added one gets the next events.
 */
public class EventEngine implements EventController, EventSink, Runnable {
    private final Vector handlers = new Vector();
    private final LinkedList queue = new LinkedList();
    private volatile boolean running = true;

    public EventEngine() {
        Thread thread = new Thread(this, "EventEngine");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void addHandler(EventHandler handler) {
        synchronized (handlers) {
            // Registering again makes the handler the newest one.
            handlers.removeElement(handler);
            handlers.addElement(handler);
        }
    }

    @Override
    public void removeHandler(EventHandler handler) {
        synchronized (handlers) {
            handlers.removeElement(handler);
        }
    }

    @Override
    public void post(EventHandler handler) {
        enqueue(handler);
    }

    @Override
    public void postEvent(Event event) {
        enqueue(event);
    }

    @Override
    public void sendEvent(Event event) {
        event.clearWake();
        enqueue(event);
        try {
            event.awaitWake();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void stop() {
        synchronized (queue) {
            running = false;
            queue.notifyAll();
        }
    }

    private void enqueue(Object item) {
        synchronized (queue) {
            queue.addLast(item);
            queue.notifyAll();
        }
    }

    @Override
    public void run() {
        while (true) {
            Object item;
            synchronized (queue) {
                while (running && queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!running) {
                    return;
                }
                item = queue.removeFirst();
            }
            try {
                if (item instanceof EventHandler) {
                    ((EventHandler) item).init();
                } else {
                    dispatch((Event) item);
                }
            } catch (Exception e) {
                AppLog.logError(EventEngine.class, "dispatch", e);
            }
        }
    }

    private void dispatch(Event event) {
        Object[] snapshot;
        synchronized (handlers) {
            snapshot = handlers.toArray();
        }
        for (int i = snapshot.length - 1; i >= 0; i--) {
            EventHandler handler = (EventHandler) snapshot[i];
            if (handlers.contains(handler) && handler.accept(event)) {
                return;
            }
        }
        AppLog.log("EventEngine, unhandled event " + EventCodes.eventName(event.code));
    }
}
