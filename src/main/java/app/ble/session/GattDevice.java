package app.ble.session;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;

/**
 * This class stores information about GATT devices you discover in the
 * device discovery callback.  This includes the device name and address.
 *
 * It's also used to pass information about the device to callers.
 */
@TargetApi(18)
public class GattDevice extends BluetoothDeviceWrapper {

    /*
     *  decimalPart and hexPart are derived from the friendlyName field
     */
    public long decimalPart;
    public long hexPart;

    /**
     * User set auto-connect ON or OFF.
     **/
    Boolean autoConnect = false;

    /**
     * True if GATT commands are pending...
     */
    boolean busy = false;


    /**
     * Main constructor -- parse the two parts of the name
     *
     * @param device The BluetoothDevice object
     */
    GattDevice(BluetoothDevice device, Boolean autoConnect) {
        super(device);
        this.autoConnect = autoConnect;
        parseNameParts();
    }

    /**
     * Derive the device's hex part and decimal parts for display/decoding
     */
    private void parseNameParts() {
        // The dot is escaped because split takes a regex. Trailing empty parts are dropped, so
        // "123." yields one part and both fields become -1, as they do for a device without a name.
        String nameParts[] = (device.getName() == null) ? new String[0] : device.getName().split("\\.");
        if (nameParts.length == 2) {
            try {
                this.decimalPart = Long.parseLong(nameParts[0]);
                // For example, "123.1f" gives decimalPart 123 and hexPart 31. A part that is not
                // numeric makes both fields -1.
                this.hexPart = Long.parseLong(nameParts[1], 16);
            } catch (NumberFormatException e) {
                decimalPart = -1;
                hexPart = -1;
            }
        } else {
            decimalPart = -1;
            hexPart = -1;
        }
    }

    /**
     * External interface to disconnect from the device.
     */
    public void disconnect() {
        // getSession creates a session if none exists. It returns null only when the device has no
        // address.
        GattSession session = GattManager.getSession(this);
        if (session != null) session.disconnect();
    }

    /**
     * External interface to read a value from the device.
     *
     * @param timeout how long should we wait for a result?
     * @param command A command object that has a onValue() listener
     */
    public void readValue(long timeout, ValueCallback command) {
        GattSession session = GattManager.getSession(this);
        if (session != null) session.readValue(timeout, command);
    }

    /**
     * Callers can use this method to retrieve the services associated with
     * this device.
     *
     * @return List of discovered services.
     */
    public List<BluetoothGattService> getServices() {
        // Returns a new list, empty until setGatt has supplied a non-null GATT object.
        List<BluetoothGattService> services = new ArrayList<>();
        if (gatt != null)
            services.addAll(gatt.getServices());
        return services;
    }


    public long getDecimalPart() {
        return decimalPart;
    }


    public long getHexPart() {
        return hexPart;
    }


    /**
     * The GATT object for the device...
     */
    private BluetoothGatt gatt;

    /**
     * Sets the GATT object for the device.
     *
     * @param gatt The client's GATT session for the device
     */
    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }


    public void setNotify(BluetoothGattCharacteristic ch, boolean enable, long timeout, CharacteristicCallback cb, CharacteristicCallback descCb) {
        GattSession session = GattManager.getSession(this);
        if (session != null)
            session.setNotify(ch, enable, timeout, cb, descCb);
    }


    public void writeCharacteristic(BluetoothGattCharacteristic ch, byte[] buffer, long timeout, CharacteristicCallback cb) {
        GattSession session = GattManager.getSession(this);
        if (session != null) session.writeCharacteristic(ch, buffer, timeout, cb);
    }
}
