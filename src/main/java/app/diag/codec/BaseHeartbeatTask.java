/*
 * sendHeartbeat starts a new thread for each call. run stamps the start time and the store's two
 * counts, lets the subclass's beat fill in the rest, then stores the record and posts it as Event
 * 768. Exceptions from beat become UNHANDLED_ERROR, so a failing beat still ends with the record
 * stored and posted.
 */
package app.diag.codec;

import app.diag.model.Event;
import app.diag.model.EventSink;
import app.diag.storage.KeyboxStore;
import app.sync.soap.ErrorCodes;
import app.util.LogManager;
import app.util.Logger;

/**
 * Runs one heartbeat on a worker thread. The subclass does the exchange and fills the record;
 * the record then lands in the store's heartbeat log and is posted as Event 768. Its exitCode
 * holds the exit code, 0 on success.
 */
public abstract class BaseHeartbeatTask implements Runnable {
    protected final Logger log = LogManager.getLogger(getClass().getName());
    protected final EventSink eventListener;
    protected final KeyboxStore store;

    protected BaseHeartbeatTask(EventSink eventListener, KeyboxStore store) {
        this.eventListener = eventListener;
        this.store = store;
    }

    public void sendHeartbeat() {
        // Each call starts its own thread, so two calls can run heartbeats at the same time.
        new Thread(this).start();
    }

    @Override
    public void run() {
        EventRecord record = new EventRecord();
        record.startTime = System.currentTimeMillis();
        // The counts are read before beat, so the request reports them and the stored record keeps
        // the same numbers.
        record.showingCount = store.getShowingCount();
        record.messageCount = store.getMessageCount();
        try {
            record.exitCode = beat(record);
        } catch (Exception ex) {
            log.error("run", "", ex);
            record.exitCode = ErrorCodes.UNHANDLED_ERROR;
        }
        record.endTime = System.currentTimeMillis();
        store.addDiagnosticHeartbeat(record);
        eventListener.postEvent(new Event(768, record));
    }

    /**
     * Exchanges one heartbeat and fills the server's answers into the record.
     *
     * @return 0 or an ErrorCodes value
     */
    protected abstract int beat(EventRecord record) throws Exception;
}
