/*
 * Wraps one BluetoothGatt connection and runs its commands one at a time. Each command method
 * queues an Operation, and next starts the head of the queue once nothing is running. The matching
 * Android callback, a timeout or a disconnect then calls finish, which clears the operation,
 * reports to its caller outside the lock and starts the next one. Timeouts are posted on the main
 * looper. connect reports once through connectCallback, after the link comes up and, when asked,
 * after services are discovered.
 */
package app.ble.session;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.UUID;

import app.util.LogManager;
import app.util.Logger;

/**
 * One GATT connection to a device (GattManager keeps one per address). GATT allows one command in
 * flight, so commands queue and each runs when the one before it has answered or timed out. Values
 * the device notifies are kept in arrival order for readValue.
 */
@TargetApi(18)
public class GattSession extends BluetoothGattCallback {

    private static final Logger log = LogManager.getLogger(GattSession.class.getName());

    /**
     * Client characteristic configuration descriptor, written to switch notifications on and off.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private final GattDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Operations waiting to start, in call order; the running one sits in current, not here.
     */
    private final LinkedList<Operation> pending = new LinkedList<Operation>();
    /**
     * Values the device notified that no readValue has taken yet, oldest first; disconnect drops
     * them.
     */
    private final LinkedList<byte[]> notified = new LinkedList<byte[]>();
    /**
     * Null before connect and after disconnect; an operation that starts while it is null fails
     * with NotConnected.
     */
    private BluetoothGatt gatt;
    private boolean discoverServices;
    /**
     * Timeout for operations created with a timeout of zero or less.
     */
    private long gattTimeout;
    /**
     * Set by connect and cleared by connectDone, so each connect attempt reports at most once.
     */
    private ResultCallback connectCallback;
    private Runnable connectTimeout;
    /**
     * The one operation in flight; next sets device.busy from whether one is running.
     */
    private Operation current;

    GattSession(GattDevice device) {
        this.device = device;
    }

    /**
     * A queued GATT command with its timeout; run() starts it and returns false if it could not be
     * started.
     */
    abstract class Operation implements Runnable {
        final long timeout;
        /**
         * Set only by readValue; onCharacteristicChanged completes such an operation with a
         * notified value.
         */
        boolean readsValue;
        /**
         * Posted by next when the operation starts; if it fires first, finish reports Timeout with
         * no value.
         */
        final Runnable expire = new Runnable() {
            @Override
            public void run() {
                finish(Operation.this, null, ErrorCode.Timeout);
            }
        };

        Operation(long timeout) {
            this.timeout = timeout;
        }

        abstract boolean start();

        abstract void complete(byte[] value, ErrorCode error);

        @Override
        public void run() {
            if (gatt == null) {
                finish(this, null, ErrorCode.NotConnected);
            } else if (!start()) {
                finish(this, null, ErrorCode.OperationFailed);
            }
        }
    }

    /**
     * The connect timeout runs on the main looper, and connectDone cancels it when an outcome
     * comes first. autoConnect is stored on the device because onConnectionStateChange reads it to
     * decide whether to close on disconnect.
     */
    public synchronized void connect(Context ctx, boolean autoConnect, boolean service, long timeout, long gattTimeout, ResultCallback cb) {
        this.discoverServices = service;
        this.gattTimeout = gattTimeout;
        this.connectCallback = cb;
        device.autoConnect = autoConnect;
        connectTimeout = new Runnable() {
            @Override
            public void run() {
                log.debug("connect", "Timed out connecting to " + device.getAddress());
                disconnect();
                connectDone(false);
            }
        };
        handler.postDelayed(connectTimeout, timeout);
        // The first connect creates the BluetoothGatt and later ones reuse it; a refused reconnect
        // reports failure at once.
        if (gatt == null) {
            gatt = device.getDevice().connectGatt(ctx, autoConnect, this);
        } else if (!gatt.connect()) {
            connectDone(false);
        }
    }

    /**
     * If asked, first waits, releasing the lock. It then fails with Disconnected either the given
     * operation or, when operation is null, every queued operation and the running one.
     */
    public synchronized void cancelPending(Operation operation, int delayInMillis) {
        if (delayInMillis > 0) {
            try {
                wait(delayInMillis);
            } catch (InterruptedException e) {
                log.debug("cancelPending", "interrupted");
            }
        }
        // Iterates over a copy because finish removes each operation from pending while the loop
        // runs.
        for (Operation op : new LinkedList<Operation>(pending)) {
            if ((operation == null) || (operation == op))
                finish(op, null, ErrorCode.Disconnected);
        }
        if ((current != null) && ((operation == null) || (operation == current)))
            finish(current, null, ErrorCode.Disconnected);
    }

    /**
     * Closes and drops the BluetoothGatt and the queued notifications but keeps queued operations,
     * which fail with NotConnected when they start.
     */
    public synchronized void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
            device.setGatt(null);
        }
        notified.clear();
        device.busy = false;
    }

    /**
     * Drops the services Android has cached for the device, so the next discovery reads them anew.
     */
    public synchronized void clearCache() {
        if (gatt == null)
            return;
        try {
            // refresh is not public Android API, so it is looked up by reflection; any failure is
            // only logged.
            Method refresh = gatt.getClass().getMethod("refresh");
            refresh.invoke(gatt);
        } catch (Exception e) {
            log.error("clearCache", "", e);
        }
    }

    /**
     * Hands the next value the device notifies, waiting up to timeout for one to arrive.
     */
    public synchronized void readValue(long timeout, final ValueCallback cb) {
        enqueue(new Operation(timeout) {
            {
                readsValue = true;
            }

            @Override
            boolean start() {
                // A value that arrived earlier completes the read at once. Otherwise the read
                // stays current until onCharacteristicChanged or its timeout; start returns true
                // either way.
                if (!notified.isEmpty())
                    finish(this, notified.removeFirst(), null);
                return true;
            }

            @Override
            void complete(byte[] value, ErrorCode error) {
                cb.onValue(device, new OperationResult(value, error));
            }
        });
    }

    public synchronized void setNotify(final BluetoothGattCharacteristic ch, final boolean enable, long timeout, final CharacteristicCallback cb, final CharacteristicCallback descCb) {
        enqueue(new Operation(timeout) {
            @Override
            boolean start() {
                BluetoothGattDescriptor config = ch.getDescriptor(CLIENT_CONFIG);
                // Fails to start when Android refuses the local notification switch or the
                // characteristic has no configuration descriptor; otherwise onDescriptorWrite
                // completes it.
                if (!gatt.setCharacteristicNotification(ch, enable) || (config == null))
                    return false;
                config.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(config);
            }

            @Override
            void complete(byte[] value, ErrorCode error) {
                OperationResult result = new OperationResult(value, error);
                if (cb != null)
                    cb.onCharacteristicResult(device, ch, result);
                if (descCb != null)
                    descCb.onCharacteristicResult(device, ch, result);
            }
        });
    }

    public synchronized void writeCharacteristic(final BluetoothGattCharacteristic ch, final byte[] buffer, long timeout, final CharacteristicCallback cb) {
        enqueue(new Operation(timeout) {
            @Override
            boolean start() {
                ch.setValue(buffer);
                return gatt.writeCharacteristic(ch);
            }

            @Override
            void complete(byte[] value, ErrorCode error) {
                if (cb != null)
                    cb.onCharacteristicResult(device, ch, new OperationResult(value, error));
            }
        });
    }

    /**
     * Called only from synchronized methods, so pending is changed under the session lock.
     */
    private void enqueue(Operation operation) {
        pending.addLast(operation);
        next();
    }

    private synchronized void next() {
        if ((current != null) || pending.isEmpty()) {
            device.busy = (current != null);
            return;
        }
        current = pending.removeFirst();
        device.busy = true;
        // A timeout of zero or less falls back to gattTimeout. For example, with gattTimeout 5000,
        // readValue(0, cb) fails with Timeout after 5000 ms if no value is notified.
        handler.postDelayed(current.expire, (current.timeout > 0) ? current.timeout : gattTimeout);
        // run may finish the operation at once, when there is no connection, the start is refused
        // or a value is already queued; that finish re-enters next and starts the following
        // operation.
        current.run();
    }

    private void finish(Operation operation, byte[] value, ErrorCode error) {
        synchronized (this) {
            handler.removeCallbacks(operation.expire);
            if (operation == current)
                current = null;
            else if (!pending.remove(operation))
                return;
            notifyAll();
        }
        // The caller's callback runs without the session lock; next then starts whatever is
        // waiting.
        operation.complete(value, error);
        next();
    }

    /**
     * Cancels the connect timeout and clears the callback before calling it, so a later outcome
     * for the same attempt finds no callback and returns.
     */
    private synchronized void connectDone(boolean success) {
        handler.removeCallbacks(connectTimeout);
        ResultCallback cb = connectCallback;
        connectCallback = null;
        if (cb == null)
            return;
        if (success)
            cb.onSuccess(device, new OperationResult(null, null));
        else
            cb.onFailure(device);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        log.debug("onConnectionStateChange", device.getAddress() + " status=" + status + ", state=" + newState);
        if ((status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothProfile.STATE_CONNECTED)) {
            device.setGatt(g);
            // Without service discovery the connection counts as success at once. With it, a
            // refused discoverServices reports failure; otherwise onServicesDiscovered reports the
            // outcome.
            if (!discoverServices || !g.discoverServices())
                connectDone(!discoverServices);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A disconnect fails any connect still waiting and the running operation; queued
            // operations stay queued.
            connectDone(false);
            synchronized (this) {
                if (current != null)
                    finish(current, null, ErrorCode.Disconnected);
            }
            // With autoConnect the BluetoothGatt is kept so Android can reconnect; otherwise it is
            // closed.
            if (!device.autoConnect)
                disconnect();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        connectDone(status == BluetoothGatt.GATT_SUCCESS);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
        // Write callbacks complete whatever operation is current; a status other than GATT_SUCCESS
        // becomes OperationFailed.
        completeCurrent(ch.getValue(), status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        completeCurrent(descriptor.getValue(), status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
        Operation reader = null;
        byte[] value = null;
        synchronized (this) {
            // Every notification is queued first; if a readValue is running, the value is taken
            // back out for it, and finish is called after the lock is released.
            notified.addLast(ch.getValue());
            if ((current != null) && current.readsValue) {
                reader = current;
                value = notified.removeFirst();
            }
        }
        if (reader != null)
            finish(reader, value, null);
    }

    /**
     * Finishes whatever is current when the callback arrives; with nothing running, the callback
     * is dropped.
     */
    private void completeCurrent(byte[] value, int status) {
        Operation op;
        synchronized (this) {
            op = current;
        }
        if (op != null)
            finish(op, value, (status == BluetoothGatt.GATT_SUCCESS) ? null : ErrorCode.OperationFailed);
    }
}
