/*
 * Runs the direct-key path to a keybox reached over GATT. prepareCac takes the device the runner
 * selected, starts a connection and returns at once while the runner waits. Either connection
 * callback, or interruptCommunication, then calls finish. finish disconnects, clears device and
 * writes the exit code while holding the runner's lock, then wakes the runner. The device field
 * marks a live session: the first finish clears it, so later callbacks or interrupts change
 * nothing.
 */
package app.ble.session;

import android.content.Context;

import app.diag.model.EventSink;
import app.diag.storage.KeyboxStore;
import app.util.LogManager;
import app.util.Logger;
import com.brivono.fs.ekey.application.AppFactory;

/**
 * Session with a keybox found as a GATT device (the runner's direct-key path). prepareCac starts
 * the GATT connection to the device the runner found; the outcome goes into the runner's report,
 * and the runner, which waits on itself meanwhile, is woken. The app knows no keybox exchange over
 * GATT, so a session ends once the connection and service discovery have answered.
 */
public class BrokerSession {

    private static final Logger log = LogManager.getLogger(BrokerSession.class.getName());

    private final Context context;
    private GattDevice device;

    public BrokerSession(EventSink sink, KeyboxStore store, Context context) {
        this.context = context;
    }

    /**
     * @return 0 when the session was started; the runner then waits for its end
     */
    public int prepareCac() {
        final KeyboxActionRunner runner = AppFactory.getInstance().getKeyboxActionRunner();
        // A selected device that is not a GattDevice, null included, ends the session at once with
        // 39425, which ErrorMessages names DISCOVER_TIMEOUT.
        if (!(runner.selectedDevice instanceof GattDevice)) {
            runner.result.exitCode = 39425;
            return runner.result.exitCode;
        }
        device = (GattDevice) runner.selectedDevice;
        // Moves the runner to state 2 before the connection starts, so the state already shows
        // while the runner waits.
        runner.setState(2);
        GattManager.connect(context, device, device.autoConnect, true, runner.connectWatchdogMs, runner.receiveWatchdogMs,
                new ResultCallback() {
                    @Override
                    public void onSuccess(GattDevice gattDevice, OperationResult result) {
                        log.debug("prepareCac", "Connected, services: " + gattDevice.getServices().size());
                        // Success and failure both end with 39437, CONNECT_FAILED in
                        // ErrorMessages, because no keybox exchange follows the connection.
                        finish(runner, 39437);
                    }

                    @Override
                    public void onFailure(GattDevice gattDevice) {
                        finish(runner, 39437);
                    }
                });
        return 0;
    }

    public void interruptCommunication() {
        KeyboxActionRunner runner = AppFactory.getInstance().getKeyboxActionRunner();
        // This check runs outside the lock only to skip finish; finish checks device again under
        // the runner's lock, so an interrupt that races a callback cannot write a second exit
        // code.
        if (device != null)
            finish(runner, 39461);
    }

    private void finish(KeyboxActionRunner runner, int exitCode) {
        synchronized (runner) {
            // device is null once a session has ended, so a second finish neither disconnects
            // again nor overwrites the first exit code.
            if (device == null)
                return;
            GattManager.disconnect(device, 0);
            device = null;
            runner.result.exitCode = exitCode;
        }
        runner.safeNotify();
    }
}
