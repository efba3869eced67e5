/*
 * Simulates a keybox session for a demo store. run walks states 1 to 5, pausing one second in
 * each, then the finally block sets state 6, picks the exit code, and fills, logs and posts the
 * report as Event 258. A clean pass takes its exit code from the stored SyncState's demo error.
 * When auto-increment is on, that value plus one is saved for the next session. The stream, setup,
 * handshake and discovery hooks are stubs that reach no device.
 */
package app.ble.session;

import java.io.InputStream;
import java.io.OutputStream;

import app.diag.model.Event;
import app.diag.model.EventSink;
import app.diag.model.SyncState;
import app.diag.storage.KeyboxStore;

/**
 * Keybox runner for a deactivated (demo) store: a session steps through the keybox states with
 * fixed delays and reaches no device. It ends like any session, with its report logged and posted;
 * the exit code is the demo keybox error set in the developer tools, counted up after each session
 * when the demo error auto-increments.
 */
public class DemoKeyboxRunner extends KeyboxActionRunner {

    public DemoKeyboxRunner(EventSink sink, KeyboxStore store) {
        super(sink, store);
    }

    @Override
    public void run() {
        int returnValue = 0;
        try {
            resetSession();
            result.startTime = System.currentTimeMillis();

            // DISCOVERY, CONNECT, BEGIN_COMMUNICATION, EXECUTE_ACTION, END_COMMUNICATION
            for (int state = 1; (state <= 5) && (returnValue == 0); state++) {
                setState(state);
                synchronized (this) {
                    // Waits on the runner's own monitor, so a notify on this runner cuts the
                    // one-second pause short.
                    wait(1000);
                }
                // A nonzero value from resolveStatus ends the loop before the next state.
                returnValue = resolveStatus(0);
            }
        } catch (Exception ex) {
            result.lastError = ex;
            // Any exception, an interrupted wait included, reports the result of
            // resolveStatus(39462); ErrorMessages names 39462 UNHANDLED_ERROR.
            returnValue = resolveStatus(39462);
        } finally {
            setState(6);
            keyboxState = 0;
            // The demo error replaces only a clean result; a stop or failure keeps its own code
            // and leaves the counter unchanged.
            if (returnValue == 0) {
                SyncState demo = new SyncState();
                database.loadSyncState(demo);
                returnValue = demo.demoKeyboxError;
                if (demo.autoIncrementDemoError) {
                    demo.demoKeyboxError += 1;
                    database.saveSyncState(demo);
                }
            }
            result.action = action;
            result.exitCode = returnValue;
            result.endTime = System.currentTimeMillis();
            logAction(returnValue);
            emitEvent(new Event(258, result));
            resetState();
        }
    }

    @Override
    protected InputStream openInput() {
        return null;
    }

    @Override
    protected OutputStream openOutput() {
        return null;
    }

    @Override
    protected boolean isReadyForSetup() {
        return false;
    }

    @Override
    protected int performHandshake() {
        return 0;
    }

    @Override
    protected int discover() {
        return 0;
    }

    @Override
    protected void onWatchdogTimeout() {
    }
}
