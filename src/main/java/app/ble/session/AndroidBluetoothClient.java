/*
 * Drives an Android Bluetooth session from discovery to connection. It powers the adapter on if
 * needed, registers a broadcast receiver, alternates LE and classic scans on a timer, accepts the
 * first device that passes the filters, bonds with it when required and opens an RFCOMM socket
 * whose streams the base class uses. The receiver and the synchronized wait() loops share the
 * flags waitingForBond, waitingForRemoveBond, leScanning and disconnecting, and they hand off
 * through safeNotify, so a caller thread can block in enableBluetooth, createBond or removeBond
 * until a matching broadcast arrives. Teardown runs on a separate disconnect thread, and
 * prepareScan for the next session waits for that thread before resetting state.
 */
package app.ble.session;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import app.diag.model.Event;
import app.diag.model.EventSink;
import app.diag.storage.KeyboxStore;
import app.util.AndroidPlatform;
import app.util.LogManager;
import app.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class AndroidBluetoothClient extends DiscoveryTask {
    protected static final Logger log = LogManager.getLogger(AndroidBluetoothClient.class.getName());
    /**
     * Standard Serial Port Profile service UUID, passed to the service-record socket factories in
     * createSocket so the RFCOMM channel is found through an SDP lookup.
     */
    private static final UUID serialPortUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Period of both scan tasks in startInquiry; each task repeats once every 12000 ms.
     */
    private static int scanIntervalMillis = 12000;
    /**
     * Offset of the classic scan inside each interval. With 12000 and 6000, LE scans start at 0,
     * 12000 and 24000 ms and classic discovery at 6000 and 18000 ms, so each mode runs for about 6
     * s before the other takes over.
     */
    private static int classicScanDelayMillis = 6000;
    /**
     * Teardown thread started by disconnect; prepareScan blocks while it is still alive.
     */
    private Thread disconnectThread;
    /**
     * RFCOMM socket set only by createSocket and cleared by closeSocket; while it is non-null,
     * isReadyForSetup returns false.
     */
    private BluetoothSocket socket;
    /**
     * Set by onWatchdogTimeout; while true, the receiver ignores FOUND and DISCOVERY_FINISHED
     * broadcasts so a cancelled scan neither feeds devices nor wakes waiters.
     */
    private boolean disconnecting = false;
    /**
     * Cleared once the first device is added in onDeviceDiscovered, so later results are dropped
     * until prepareScan resets it.
     */
    private boolean acceptingDevices = true;
    /**
     * True while createBond waits; the receiver clears it on a finished bond transition, and
     * interrupt also clears it so the wait loop can end.
     */
    private boolean waitingForBond = false;
    private boolean waitingForRemoveBond = false;
    /**
     * Whether the adapter was already on when enableBluetooth ran; the disconnect thread powers
     * the adapter off only when this is false.
     */
    private boolean bluetoothWasEnabled = false;
    private Timer scanTimer = null;
    private String[] allowedNames = null;
    private BluetoothGatt gatt = null;
    /**
     * True from the start of the LE task until the classic task or onWatchdogTimeout runs; the
     * receiver uses it to drop classic results and to hold back some bond and power-on wakeups.
     */
    private boolean leScanning = false;
    private int connectionCount = 0;
    private boolean errorOccurred = false;
    private boolean scanFailed = false;
    private boolean skipRemoveBondWait = false;

    protected Context context;
    private BluetoothAdapter bluetoothAdapter;
    private LeScanner leScanner;
    private TimerTask leScanTask;
    private TimerTask classicScanTask;

    /**
     * Reads the default adapter once; it is null on devices without Bluetooth, and enableBluetooth
     * checks for that before doing anything else.
     */
    public AndroidBluetoothClient(EventSink sink, KeyboxStore keystore, Context ctx) {
        super(sink, keystore);
        this.context = ctx;

        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        log.setLevel(0);
    }

    /**
     * Maps adapter state constants to names for log lines; unknown values, such as the -1 default
     * used when an intent extra is missing, print as the number.
     */
    private static final String adapterStateName(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                return "STATE_OFF";
            case BluetoothAdapter.STATE_ON:
                return "STATE_ON";
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "STATE_TURNING_OFF";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "STATE_TURNING_ON";
            default:
                return String.valueOf(state);
        }
    }

    /**
     * Same mapping for bond states; a missing extra read as -1 prints as "-1".
     */
    private static final String bondStateName(int state) {
        switch (state) {
            case BluetoothDevice.BOND_NONE:
                return "BOND_NONE";
            case BluetoothDevice.BOND_BONDED:
                return "BOND_BONDED";
            case BluetoothDevice.BOND_BONDING:
                return "BOND_BONDING";
            default:
                return String.valueOf(state);
        }
    }

    /**
     * Builds a fresh receiver on each prepareScan call. It is the only code here that clears
     * waitingForBond and waitingForRemoveBond when they succeed and wakes the waiting threads.
     * Registered actions that are not handled below are only logged.
     */
    private final void createReceiver() {
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                AndroidBluetoothClient.log.debug("onReceive", "Handled Bluetooth Action: " + action);
                if ("android.bluetooth.device.action.FOUND".equals(action)) {
                    // During the LE phase or after a cancel, classic FOUND results are dropped
                    // without touching the device maps.
                    if (AndroidBluetoothClient.this.leScanning || AndroidBluetoothClient.this.disconnecting) {
                        AndroidBluetoothClient.log.debug("onReceive", "waiting for discovery to finish, skipping device found logic");
                        return;
                    } else {
                        BluetoothDevice remoteDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                        AndroidBluetoothClient.log.debug("onReceive", "Found a BT device: " + remoteDevice.getName() + ", " + remoteDevice.getAddress() + ", BondState: " + AndroidBluetoothClient.bondStateName(remoteDevice.getBondState()));
                        AndroidBluetoothClient.this.onDeviceDiscovered(remoteDevice);
                    }
                } else if ("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action)) {
                    // Discovery that ends on its own, rather than through the cancelDiscovery
                    // calls made by the LE task or by teardown, wakes any thread waiting on this
                    // object.
                    if (!AndroidBluetoothClient.this.leScanning && !AndroidBluetoothClient.this.disconnecting) {
                        AndroidBluetoothClient.log.debug("onReceive", "Bluetooth Discovery Finished on its own, kicking the thread");
                        AndroidBluetoothClient.log.debug("safeNotify", "initBroadcastReceiver,!waitingForFinishDiscovery in AndroidBluetoothKeyboxClient");
                        AndroidBluetoothClient.this.safeNotify();
                    }
                } else if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
                    int prevState = intent.getIntExtra("android.bluetooth.adapter.extra.PREVIOUS_STATE", -1);
                    int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
                    AndroidBluetoothClient.log.debug("onReceive", "Adapter State Changed from " + AndroidBluetoothClient.adapterStateName(prevState) + " to " + AndroidBluetoothClient.adapterStateName(state));
                    // Power-on completion releases the wait loop in enableBluetooth, which then
                    // re-checks isEnabled; during LE scanning the notify is skipped.
                    if (!AndroidBluetoothClient.this.leScanning && state == BluetoothAdapter.STATE_ON) {
                        AndroidBluetoothClient.log.debug("onReceive", "Power On Finished");
                        AndroidBluetoothClient.log.debug("safeNotify", "initBroadcastReceiver,ACTION_STATE_CHANGED in AndroidBluetoothKeyboxClient");
                        AndroidBluetoothClient.this.safeNotify();
                    }
                } else if ("android.bluetooth.device.action.BOND_STATE_CHANGED".equals(action)) {
                    int prevBondState = intent.getIntExtra("android.bluetooth.device.extra.PREVIOUS_BOND_STATE", -1);
                    int bondState = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", -1);
                    BluetoothDevice bondDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    String address = bondDevice == null ? null : bondDevice.getAddress();
                    AndroidBluetoothClient.log.debug("onReceive", "Bond State for device " + address + " changed from " + AndroidBluetoothClient.bondStateName(prevBondState) + " to " + AndroidBluetoothClient.bondStateName(bondState));
                    // While bonding, the wait ends on BONDING to BONDED (only outside LE scanning)
                    // or on BONDING to NONE, which is a failed bond; createBond then reads the
                    // final state to choose its result.
                    if (AndroidBluetoothClient.this.waitingForBond) {
                        if (prevBondState == BluetoothDevice.BOND_BONDING && ((!AndroidBluetoothClient.this.leScanning && bondState == BluetoothDevice.BOND_BONDED) || bondState == BluetoothDevice.BOND_NONE)) {
                            AndroidBluetoothClient.log.debug("onReceive", "Bonding finished");
                            AndroidBluetoothClient.log.debug("safeNotify", "initBroadcastReceiver,waitingForBond in AndroidBluetoothKeyboxClient");
                            AndroidBluetoothClient.this.waitingForBond = false;
                            AndroidBluetoothClient.this.safeNotify();
                        }
                    } else if (AndroidBluetoothClient.this.waitingForRemoveBond && ((prevBondState == BluetoothDevice.BOND_BONDING || prevBondState == BluetoothDevice.BOND_BONDED) && !AndroidBluetoothClient.this.leScanning && bondState == BluetoothDevice.BOND_NONE)) {
                        AndroidBluetoothClient.log.debug("onReceive", "RemoveBonding finished");
                        AndroidBluetoothClient.log.debug("safeNotify", "initBroadcastReceiver,waitingForRemoveBond in AndroidBluetoothKeyboxClient");
                        AndroidBluetoothClient.this.waitingForRemoveBond = false;
                        AndroidBluetoothClient.this.safeNotify();
                    }
                }
            }
        };
    }

    /**
     * Splits on literal dots: "ABC.123" gives two parts and passes, "ABC.1.2" gives three and
     * fails, and "ABC." gives one part because split drops trailing empty strings. A null name
     * returns false.
     */
    private Boolean hasTwoPartName(BluetoothDevice device) {
        String foundName = device.getName();
        if (foundName == null) {
            return false;
        }
        String[] stringSplit = foundName.split("\\.");
        if (stringSplit.length == 2) {
            return true;
        }
        return false;
    }

    /**
     * Precondition: hasTwoPartName returned true, since a name without a dot makes index 1 out of
     * range. Only the part after the dot is matched, so "ABC.123" is allowed when allowedNames
     * contains "123".
     */
    private Boolean isInAllowedList(BluetoothDevice device) {
        Boolean isAllowed = false;
        String foundName = device.getName();
        String[] stringSplit = foundName.split("\\.");
        String nameToMatch = stringSplit[1];
        if (Arrays.asList(allowedNames).contains(nameToMatch)) {
            isAllowed = true;
        }

        return isAllowed;
    }

    /**
     * Stores a new, unconnected socket in this.socket for connectSocket to connect. With the flag
     * set, API 15 and above use createInsecureRfcommSocketToServiceRecord looked up by reflection,
     * and older levels use createRfcommSocketToServiceRecord. With the flag clear,
     * createInsecureRfcommSocket is invoked by reflection on channel 1 with no SDP lookup.
     * Reflection failures propagate as the declared exceptions.
     */
    private void createSocket(BluetoothDevice remoteDevice, boolean secure) throws IOException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        BluetoothSocket s;
        if (secure) {
            if (!supportsSecureSocket()) {
                log.debug("connect", "Connecting using existing old API createRfcommSocketToServiceRecord");
                s = remoteDevice.createRfcommSocketToServiceRecord(serialPortUuid);
            } else {
                log.debug("connect", "Connecting using createInsecureRfcommSocketToServiceRecord");
                Method m = BluetoothDevice.class.getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class);
                s = (BluetoothSocket) m.invoke(remoteDevice, serialPortUuid);
            }
        } else {
            log.debug("connect", "Connecting using createInsecureRfcommSocket");
            Method m = BluetoothDevice.class.getMethod("createInsecureRfcommSocket", Integer.TYPE);
            s = (BluetoothSocket) m.invoke(remoteDevice, 1);
        }
        this.socket = s;
    }

    /**
     * Returns whether the adapter agreed to start classic discovery; its results arrive as FOUND
     * broadcasts to the receiver.
     */
    private boolean startClassicDiscovery() {
        log.debug("start-Discovery", "startBluetoothDiscovery");
        return this.bluetoothAdapter.startDiscovery();
    }

    /**
     * Checks for API level 15 and above; the result picks the socket factory and decides when a
     * device may skip bonding.
     */
    public static final boolean supportsSecureSocket() {
        return Build.VERSION.SDK_INT >= 15;
    }

    @Override
    protected InputStream openInput() throws IOException {
        return this.socket.getInputStream();
    }

    @Override
    protected OutputStream openOutput() throws IOException {
        return this.socket.getOutputStream();
    }

    /**
     * Clearing the wait flags lets the createBond and removeBond loops exit on their next check,
     * and clearing disconnecting lets the receiver accept FOUND and DISCOVERY_FINISHED again.
     */
    @Override
    public void interrupt() {
        this.waitingForBond = false;
        this.disconnecting = false;
        this.waitingForRemoveBond = false;
        super.interrupt();
    }

    /**
     * Setup may start only when neither a socket nor a GATT connection is held from an earlier
     * session.
     */
    @Override
    protected boolean isReadyForSetup() {
        if (this.socket == null && this.gatt == null) {
            return true;
        }

        return false;
    }

    /**
     * Returns whether the adapter is on, turning it on if needed. When enable() is accepted, the
     * method blocks on this object until the STATE_ON broadcast wakes it and isEnabled is true, or
     * until resolveStatus(0) turns non-zero. If enable() is refused, it does not wait and reports
     * the current state.
     */
    @Override
    protected boolean enableBluetooth() throws InterruptedException {
        if (this.bluetoothAdapter == null) {
            log.debug("enableBluetooth", "BluetoothAdapter.getDefaultAdapter() returned NULL, bluetooth is not available on this device!");
            return false;
        }
        boolean isEnabled = this.bluetoothAdapter.isEnabled();
        log.debug("enableBluetooth", "Bluetooth is " + (isEnabled ? "Enabled" : "Disabled"));
        // Recorded before powering on, so the disconnect thread turns off only an adapter that
        // this session turned on.
        this.bluetoothWasEnabled = isEnabled;
        if (!isEnabled) {
            if (this.bluetoothAdapter.enable()) {
                synchronized (this) {
                    while (!this.bluetoothAdapter.isEnabled() && resolveStatus(0) == 0)
                        wait();
                }
            }
            boolean enabledNow = this.bluetoothAdapter.isEnabled();
            StringBuilder sb = new StringBuilder();
            sb.append("After trying to power on, Bluetooth is ");
            sb.append(enabledNow ? "Enabled" : "Disabled");
            log.debug("discover", sb.toString());
            isEnabled = enabledNow;
        }
        return isEnabled;
    }

    /**
     * Must run before scanning: it waits out any earlier teardown, resets the per-session flags
     * and registers a new receiver. The wait relies on the disconnect thread's finally block
     * calling safeNotify. State 8 is set for the blocked period and state 1 is set after it.
     */
    @Override
    protected void prepareScan() throws InterruptedException {
        synchronized (this) {
            if (this.disconnectThread != null && this.disconnectThread.isAlive()) {
                log.debug("initDiscovery", "Previous disconnect thread still running, sleeping until it finishes");
                setState(8);
                wait();
                setState(1);
                log.debug("initDiscovery", "Previous disconnect thread kicked me, continuing discovery");
            }
        }
        this.acceptingDevices = true;
        this.disconnecting = false;
        this.waitingForBond = false;
        this.waitingForRemoveBond = false;
        this.bluetoothWasEnabled = false;

        // A new receiver is needed for each session, because the disconnect thread unregisters the
        // previous one and sets the field to null.
        createReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.device.action.FOUND");
        intentFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
        intentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
        intentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        intentFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        intentFilter.addAction("android.bluetooth.device.action.CLASS_CHANGED");
        intentFilter.addAction("android.bluetooth.device.action.NAME_CHANGED");
        intentFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
        intentFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
        intentFilter.addAction("android.bluetooth.adapter.action.LOCAL_NAME_CHANGED");
        intentFilter.addAction("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE");
        intentFilter.addAction("android.bluetooth.adapter.action.REQUEST_ENABLE");
        intentFilter.addAction("android.bluetooth.adapter.action.SCAN_MODE_CHANGED");
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        this.context.registerReceiver(this.receiver, intentFilter);
    }

    /**
     * Loads the allowed-name list and clears directKey. With LE support it runs the alternating LE
     * and classic schedule; without it, it runs one classic discovery. It returns 0 once scanning
     * has started and 39436 when classic discovery fails to start. The LE branch always returns 0.
     */
    @Override
    protected int startInquiry() {
        allowedNames =  DeviceNameFilter.getAllowedNames();
        directKey = false;

        if (hasBluetoothLe()) {
            // Once created, the scanner is reused across sessions.
            if (leScanner == null) {
                leScanner = new LeScanner(this);
            }

            // A cancelled Timer or TimerTask cannot be scheduled again, so any earlier schedule is
            // torn down here and fresh ones are built below.
            if (scanTimer != null) {
                if (leScanTask != null) {
                    leScanTask.cancel();
                }

                if (classicScanTask != null) {
                    classicScanTask.cancel();
                }

                scanTimer.cancel();
                scanTimer.purge();
            }

            leScanTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        log.debug("bleScanTask", "start le scan");
                        leScanning = true;

                        // Classic discovery is cancelled so the LE scan runs alone; the
                        // DISCOVERY_FINISHED broadcast this causes is ignored because leScanning
                        // is already true.
                        if (bluetoothAdapter.isDiscovering()) {
                            bluetoothAdapter.cancelDiscovery();
                        }

                        leScanner.startScan();
                    } catch (Exception e) {
                        log.error("startDiscovery", "", e);
                    }
                }
            };

            classicScanTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        log.debug("classicBluetoothDiscoveryTask", "start classic scan");
                        // Clearing leScanning before classic discovery starts lets the receiver
                        // accept its FOUND results.
                        leScanning = false;
                        leScanner.stopScan();

                        startClassicDiscovery();
                    } catch (Exception e) {
                        log.error("startDiscovery", "", e);
                    }
                }
            };

            Log.i("Start Inquiry", "Creating Timer");
            scanTimer = new Timer();

            // LE and classic scans alternate, the classic one offset into each interval
            scanTimer.schedule(leScanTask, 0, scanIntervalMillis);

            // Both tasks repeat until onWatchdogTimeout or the next startInquiry cancels them.
            scanTimer.schedule(classicScanTask, classicScanDelayMillis, scanIntervalMillis);

            return 0;
        } else {
            if (startClassicDiscovery()) {
                return 0;
            } else {
                return 39436;
            }
        }
    }

    /**
     * Stops all scanning. It sets disconnecting so the receiver ignores the broadcasts that
     * follow, cancels classic discovery, stops the LE scan, and cancels both tasks and the timer.
     * It runs when a device is accepted, when the operation is stopped, on errors, and from the
     * disconnect thread. The receiver is unregistered here only when directKey is set; otherwise
     * the disconnect thread does that.
     */
    @Override
    public final void onWatchdogTimeout() {
        this.disconnecting = true;
        if (this.bluetoothAdapter != null) {
            boolean result = this.bluetoothAdapter.cancelDiscovery();
            log.debug("disconnect", "cancelDiscovery result " + result);
        }
        if (hasBluetoothLe()) {
            if (this.leScanner != null) {
                this.leScanner.stopScan();
            }
        }

        if (classicScanTask != null) {
            classicScanTask.cancel();
        }

        if (leScanTask != null) {
            leScanTask.cancel();
        }

        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer.purge();
        }

        if (directKey) {
            if (this.receiver != null) {
                this.context.unregisterReceiver(this.receiver);
                this.receiver = null;
            }
        }

        // leScanning ends false, so bond and power-state broadcasts are handled without the
        // LE-phase checks afterwards.
        leScanning = false;
    }

    /**
     * Connects to the device chosen during discovery. It returns 39425 when no device was chosen,
     * a non-zero resolveStatus(0) if the operation ended during bonding, and otherwise the code
     * from connectSocket. Any exception closes the socket and returns 39437.
     */
    @Override
    protected int performHandshake() {
        int result;
        try {
            if (this.selectedDevice == null) {
                return 39425;
            }
            log.debug("connect", "Connecting to device: " + this.selectedDevice.getAddress() + ", " + this.selectedDevice.getName());
            // A selectedDevice of any other type throws here and ends in the 39437 path.
            BluetoothDeviceWrapper bluetoothDevice = (BluetoothDeviceWrapper) this.selectedDevice;
            emitEvent(new Event(260, this.selectedDevice));
            // Bonding is skipped only when the device allows an insecure connection and the
            // platform is at API 15 or above. The result of createBond is not used, because
            // connectSocket checks the bond state again.
            if (!this.selectedDevice.isBonded()) {
                if (!(this.selectedDevice.allowsInsecureConnect() && supportsSecureSocket())) {
                    createBond(bluetoothDevice.getDevice());
                }
            }
            // The wait in createBond also ends when resolveStatus(0) turns non-zero, so that
            // status is returned here instead of connecting.
            int status = resolveStatus(0);
            if (status != 0) {
                return status;
            }
            return connectSocket(bluetoothDevice);
        } catch (Exception e) {
            log.error("connect", "", e);
            result = 39437;
            closeSocket();
            return result;
        }
    }

    /**
     * Closes and forgets the socket, then pauses for 1 s only if a socket existed. Close errors
     * are logged and swallowed; if close throws, the field stays non-null.
     */
    protected void closeSocket() {
        try {
            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
                log.debug("connect", "Sleeping for 1000 millis after closing socket...");
                Thread.sleep(1000L);
            }
        } catch (Exception e) {
            log.warn("closeSocket", "", e);
        }
    }

    /**
     * Returns 39450 when the device needed a bond but is not bonded. Otherwise it tries the socket
     * method stored in the preference, then the other one, and saves whichever connects so later
     * sessions try it first. Example: with the preference false, it builds the channel-1 insecure
     * socket; if connect throws, that socket is closed, a service-record socket is built and
     * connected, and on success true is stored. If both attempts fail, it returns 39437.
     */
    protected int connectSocket(BluetoothDeviceWrapper device) {
        BluetoothDevice remoteDevice = device.getDevice();
        // Same condition as the bonding decision in performHandshake: a device that had to bond
        // must now be BOND_BONDED.
        if ((!this.selectedDevice.allowsInsecureConnect() || !supportsSecureSocket()) && remoteDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            return 39450;
        }
        boolean useRfs = AndroidPlatform.getPreferenceBoolean("PREFERRED_BT_METHOD_KEY", context);
        try {
            log.debug("connect", "Bond State before creating socket is " + bondStateName(remoteDevice.getBondState()));
            log.debug("connect", "Sleeping for 1000ms before creating socket...");
            // Fixed 1 s pauses separate the bond check, the SDP refresh, socket creation and
            // connect.
            Thread.sleep(1000);
            if (supportsSecureSocket()) {
                log.debug("connect", "Calling fetchUuidsWithSdp in prep for socket");
                // On API 15 and above, fetchUuidsWithSdp is invoked by reflection to refresh the
                // remote service records before the socket is created.
                BluetoothDevice.class.getMethod("fetchUuidsWithSdp").invoke(remoteDevice);
            }
            createSocket(remoteDevice, useRfs);

            log.debug("connect", "Bond State after creating socket is " + bondStateName(remoteDevice.getBondState()));
            log.debug("connect", "Sleeping for 1000ms before connecting socket...");
            Thread.sleep(1000L);
            log.debug("connect", "Opening Bluetooth Socket");

            this.socket.connect();
            AndroidPlatform.setPreferenceBoolean("PREFERRED_BT_METHOD_KEY", useRfs, this.context);
            return 0;
        } catch (Exception e1) {
            log.error("createBluetoothSocket", "createBluetoothSocket", e1);
            try {
                // The failed socket is closed before createSocket replaces this.socket with the
                // second method's socket.
                if (this.socket != null) {
                    this.socket.close();
                }

                log.debug("connect", "Sleeping for 1000ms before re-creating socket...");
                Thread.sleep(1000L);
                createSocket(remoteDevice, !useRfs);

                log.debug("connect", "Sleeping for 1000ms before re-connecting to socket...");
                Thread.sleep(1000L);
                log.debug("connect", "Re-Connecting to socket");

                this.socket.connect();
                AndroidPlatform.setPreferenceBoolean("PREFERRED_BT_METHOD_KEY", !useRfs, this.context);
                return 0;
            } catch (Exception e2) {
                log.error("createBluetoothSocket", "connect re-try", e2);
                return 39437;
            }
        }
    }

    /**
     * After the base class disconnect, teardown runs on a new thread, so the caller does not block
     * on bond removal, the 1 s pause after closing the socket, or adapter power-off. The thread is
     * stored so prepareScan can wait for it, and its finally block wakes that waiter unless
     * directKey is set.
     */
    @Override
    protected void disconnect() {
        super.disconnect();
        if (this.connectionCount <= 0) {
            this.disconnectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AndroidBluetoothClient.this.onWatchdogTimeout();
                        // The bond is removed only for a selected device that asks for it, and
                        // never in directKey sessions; the cast assumes the wrapper type.
                        if (!(AndroidBluetoothClient.this.selectedDevice == null || AndroidBluetoothClient.this.directKey || !AndroidBluetoothClient.this.selectedDevice.removeBondOnDisconnect())) {
                            AndroidBluetoothClient.this.removeBond(((BluetoothDeviceWrapper) AndroidBluetoothClient.this.selectedDevice).getDevice());
                        }
                        AndroidBluetoothClient.this.closeSocket();
                        // The adapter is powered off only if it was off before this session
                        // started.
                        if (!AndroidBluetoothClient.this.bluetoothWasEnabled) {
                            AndroidBluetoothClient.this.powerOffBluetooth();
                        }

                        if (AndroidBluetoothClient.this.receiver != null) {
                            AndroidBluetoothClient.this.context.unregisterReceiver(AndroidBluetoothClient.this.receiver);
                            AndroidBluetoothClient.this.receiver = null;
                        }
                    } catch (Exception e) {
                        AndroidBluetoothClient.log.warn("disconnect", "", e);
                    } finally {
                        AndroidBluetoothClient.log.debug("disconnect", "Previous disconnect thread finished, kicking thread if one is waiting");
                        AndroidBluetoothClient.log.debug("safeNotify", "disconnect in Android");
                        if (!AndroidBluetoothClient.this.directKey) {
                            AndroidBluetoothClient.this.safeNotify();
                        }
                    }
                }
            });
            this.disconnectThread.start();
        }
    }

    /**
     * Starts pairing by reflection and, while pairing is under way, blocks until the receiver sees
     * it finish or resolveStatus(0) turns non-zero. It returns 0 only when the final state is
     * BOND_BONDED and 39450 otherwise; a device that is already bonded does not wait and also gets
     * 39450. waitingForBond is set before the call so an early broadcast is still matched, and it
     * is cleared on every exit.
     */
    protected int createBond(BluetoothDevice device) {
        int result = 39450;
        try {
            log.debug("createBond", "Creating bond with device: " + device.getAddress());
            this.waitingForBond = true;
            Method m = device.getClass().getMethod("createBond", new Class[0]);
            Boolean r = (Boolean) m.invoke(device, new Object[0]);
            log.debug("createBond", "createBond returned: " + r.toString());
            int prevState = device.getBondState();
            // Waits when the call was accepted from BOND_NONE or pairing was already in progress;
            // a refused call from BOND_NONE returns at once.
            if ((prevState == BluetoothDevice.BOND_NONE && r.booleanValue()) || prevState == BluetoothDevice.BOND_BONDING) {
                log.debug("createBond", "waiting for bond completion");
                synchronized (this) {
                    while (this.waitingForBond && resolveStatus(0) == 0)
                        wait();
                }
                int state = device.getBondState();
                log.debug("createBond", "after bond notify, bondState: " + bondStateName(state));
                if (state == BluetoothDevice.BOND_BONDED) {
                    result = 0;
                }
            }
        } catch (Exception e1) {
            log.error("createBond", "", e1);
        }
        this.waitingForBond = false;
        return result;
    }

    /**
     * Handles each discovery result; the receiver calls it for classic results. It synchronizes on
     * this, the same monitor the wait loops use. At most one device is accepted per session: the
     * first new device that passes filtering is stored in discoveredDevices and acceptingDevices
     * is cleared. When isScanAllowed returns true, the scans are also stopped and the waiting
     * thread is woken.
     */
    public final synchronized void onDeviceDiscovered(BluetoothDevice remoteDevice) {
        if (this.acceptingDevices) {
            try {
                // A stopped operation cancels scanning on the first result that arrives.
                if (isStopped()) {
                    log.trace("deviceDiscovered", "Operation Interrupted. Cancelling Device Search");
                    onWatchdogTimeout();
                } else if (remoteDevice == null) {
                    log.trace("deviceDiscovered", "RemoteDevice is null - throwing this one away");
                } else {
                    String address = remoteDevice.getAddress();
                    if (address == null) {
                        log.trace("deviceDiscovered", "Address is null - throwing this one away");
                    } else if (this.seenDevices.containsKey(address)) {
                        log.trace("deviceDiscovered", "Address " + address + " is in the ignore list - throwing this one away");
                    } else if (remoteDevice.getBluetoothClass() == null) {
                        log.trace("deviceDiscovered", "deviceClass is null - throwing this one away");
                    } else {
                        log.trace("deviceDiscovered", "Found device. Address=" + address);
                        BluetoothDeviceWrapper device = new BluetoothDeviceWrapper(remoteDevice);
                        boolean passed = filterDevice(device);
                        // LE devices that pass filtering and report isBBox become GattDevice
                        // entries. A two-part name must have its suffix in allowedNames. A match
                        // sets directKey, which changes teardown: onWatchdogTimeout then
                        // unregisters the receiver, and the disconnect thread skips bond removal
                        // and the final notify. The boolean argument records whether the name had
                        // two parts.
                        if (passed && device.isBBox() && remoteDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                            if (hasTwoPartName(remoteDevice)) {
                                if (!isInAllowedList(remoteDevice)) {
                                    passed = false;
                                } else {
                                    directKey = true;
                                }

                                device = new GattDevice(remoteDevice, true);
                            } else {
                                device = new GattDevice(remoteDevice, false);
                            }
                        }

                        if (!passed) {
                            log.trace("deviceDiscovered", "filterDevice returned false, throwing this one away");
                            // Rejected devices, including two-part names whose suffix is not on
                            // the list, are added to seenDevices.
                            if (!this.seenDevices.containsKey(address)) {
                                this.seenDevices.put(address, remoteDevice);
                            }
                        } else if (this.discoveredDevices.containsKey(device.getAddress())) {
                            log.trace("deviceDiscovered", address + " is in the list, not adding again...");
                        } else {
                            log.debug("deviceDiscovered", "Adding device " + address + " to the list.");
                            this.discoveredDevices.put(device.getAddress(), device);
                            this.acceptingDevices = false;
                            // When isScanAllowed is false, scanning keeps running and no thread is
                            // woken here, but no further devices are accepted.
                            if (!isScanAllowed()) {
                                return;
                            }
                            log.debug("deviceDiscovered", "Found a single device, cancelling the inquiry");
                            onWatchdogTimeout();
                            log.debug("safeNotify", "deviceDiscovered in AndroidBluetoothKeyboxClient");
                            safeNotify();
                        }
                    }
                }
            } catch (Exception e) {
                onWatchdogTimeout();
                errorOccurred |= true;
                safeNotify();
                log.error("deviceDiscovered", "Eating an exception", e);
            }
        }
    }

    /**
     * Turns the adapter off; the disconnect thread calls this only when the adapter was off before
     * the session. Errors are logged, not thrown.
     */
    protected void powerOffBluetooth() {
        try {
            if (this.bluetoothAdapter != null) {
                log.debug("powerOffBluetooth", "Powering Off Bluetooth");
                this.bluetoothAdapter.disable();
            }
        } catch (Exception e) {
            log.error("powerOffBluetooth", "", e);
        }
    }

    /**
     * Unpairs by reflection. Unless skipRemoveBondWait is set or a bond is being created, it then
     * waits for the receiver to report BOND_NONE. It returns 0 only when the state ends at
     * BOND_NONE after that wait, and 39453 otherwise, including when the call is refused or the
     * device was not bonded. The wait loop ends only when waitingForRemoveBond has been cleared
     * and the thread is woken.
     */
    protected int removeBond(BluetoothDevice device) {
        int result = 39453;
        try {
            log.debug("removeBond", "Removing bond with device: " + device.getAddress());
            this.waitingForRemoveBond = true;
            Method m = device.getClass().getMethod("removeBond", new Class[0]);
            Boolean r = (Boolean) m.invoke(device, new Object[0]);
            log.debug("removeBond", "removeBond returned: " + r.toString());
            if (!skipRemoveBondWait && r.booleanValue() && !this.waitingForBond) {
                int prevState = device.getBondState();
                if (prevState == BluetoothDevice.BOND_BONDED || prevState == BluetoothDevice.BOND_BONDING) {
                    log.debug("removeBond", "waiting for remove bond completion");
                    synchronized (this) {
                        while (this.waitingForRemoveBond)
                            wait();
                    }
                    int state = device.getBondState();
                    log.debug("removeBond", "after bond notify, bondState: " + bondStateName(state));
                    if (state == BluetoothDevice.BOND_NONE) {
                        result = 0;
                    }
                }
            }
        } catch (Exception e1) {
            log.error("removeBond", "", e1);
        }
        this.waitingForRemoveBond = false;
        return result;
    }

    /**
     * Marks the scan as failed and wakes any thread waiting on this object.
     */
    public void onScanFailed() {
        log.debug("scanFailed", "callback called");
        scanFailed = true;
        safeNotify();
    }
}
