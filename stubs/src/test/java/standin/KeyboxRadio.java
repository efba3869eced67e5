/*
 * Stand-in for the radio side of a keybox (test side): the keybox's presence as a bonded classic
 * Bluetooth device on Robolectric's shadow adapter, showing up to the phone's LE scan once the app
 * scans, and answering on each RFCOMM socket the app opens to it. The shadow device class below
 * gives the app's insecure RFCOMM calls the shadow socket the shadows provide, with the keybox
 * attached to its input feeder and output sink.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class KeyboxRadio {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final Map<String, Keybox> inRange = new ConcurrentHashMap<String, Keybox>();
    private static final Map<String, Boolean> noServiceRecord = new ConcurrentHashMap<String, Boolean>();

    public final BluetoothDevice device;

    /**
     * Makes the keybox a bonded device in range with the given address, name and class of device.
     */
    public KeyboxRadio(Keybox keybox, String address, String name, int deviceClass) throws Exception {
        device = ShadowBluetoothDevice.newInstance(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        Constructor<BluetoothClass> ctor = BluetoothClass.class.getDeclaredConstructor(int.class);
        ctor.setAccessible(true);
        shadowDevice.setBluetoothClass(ctor.newInstance(deviceClass));
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        shadowDevice.setFetchUuidsWithSdpResult(true);
        inRange.put(address, keybox);
        noServiceRecord.remove(address);
    }

    /**
     * From now on the phone finds no serial port service record on the device, so RFCOMM sockets
     * by service record fail to be made; sockets on a channel still work.
     */
    public void dropServiceRecord() {
        noServiceRecord.put(device.getAddress(), true);
    }

    /**
     * From now on for up to the timeout, shows the keybox to the first LE scan the app starts.
     */
    public void advertise(final long timeoutMillis) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Thread beacon = new Thread(new Runnable() {
            @Override
            public void run() {
                ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
                long end = System.currentTimeMillis() + timeoutMillis;
                try {
                    while (System.currentTimeMillis() < end) {
                        if (!shadowAdapter.getLeScanCallbacks().isEmpty()) {
                            Thread.sleep(100);
                            for (BluetoothAdapter.LeScanCallback callback : shadowAdapter.getLeScanCallbacks())
                                callback.onLeScan(device, -60, new byte[0]);
                            return;
                        }
                        Thread.sleep(20);
                    }
                } catch (InterruptedException e) {
                    // no longer in range
                }
            }
        }, "stand-in keybox advertising");
        beacon.setDaemon(true);
        beacon.start();
    }

    /**
     * Shadow of BluetoothDevice whose RFCOMM sockets, secure or not, each get a new shadow socket
     * served by the keybox in range at the device's address.
     */
    @Implements(BluetoothDevice.class)
    public static class InsecureSocketShadow extends ShadowBluetoothDevice {

        @RealObject
        private BluetoothDevice realDevice;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // Unlike Android, where creating an RFCOMM socket by service record does no service
            // lookup and a missing record only makes connect() fail, this stub throws at creation
            // once dropServiceRecord() has been called.
            if (noServiceRecord.containsKey(realDevice.getAddress()))
                throw new IOException("no service record for " + uuid);
            return serve();
        }

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocket(int port) throws IOException {
            // The port argument is ignored: every socket is made as one to SERIAL_PORT by service
            // record, unlike Android, where this method opens a socket on the given RFCOMM
            // channel.
            return serve();
        }

        private BluetoothSocket serve() throws IOException {
            ShadowBluetoothDevice.reset();
            BluetoothSocket socket = createRfcommSocketToServiceRecord(SERIAL_PORT);
            Keybox keybox = inRange.get(realDevice.getAddress());
            if (keybox != null) {
                ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
                keybox.attach(shadowSocket.getOutputStreamSink(), shadowSocket.getInputStreamFeeder());
            }
            return socket;
        }
    }
}
