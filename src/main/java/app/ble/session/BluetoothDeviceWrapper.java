/*
 * Adapts an Android BluetoothDevice to the DeviceInfo accessors that type detection reads. The
 * address loses its colons, the class-of-device value is split into major and minor parts, and the
 * service bits are gathered into one int. When the wrapped device or its class is absent, the
 * address accessor returns null and the class accessors return 0, which DeviceInfo then treats as
 * an unknown type.
 */
package app.ble.session;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import app.util.LogManager;

public class BluetoothDeviceWrapper extends DeviceInfo {
    static {
        LogManager.getLogger(BluetoothDeviceWrapper.class.getName());
    }

    /**
     * May be null, since the constructor stores whatever it is given; getAddress, getMajorClass,
     * getMinorClass and getServiceClasses check for that.
     */
    protected final BluetoothDevice device;


    public BluetoothDeviceWrapper(BluetoothDevice bluetoothDevice) {
        device = bluetoothDevice;
    }

    /**
     * Returns mask with flag ORed in only when cls is non-null and reports that service, so a null
     * class leaves the mask unchanged.
     */
    private int withServiceFlag(BluetoothClass cls, int flag, int mask) {
        return ((cls != null) && cls.hasService(flag)) ? mask | flag : mask;
    }


    @Override
    public String getAddress() {
        String addr = null;
        if (device != null)
            addr = device.getAddress().replace(":", "");
        return addr;
    }


    @Override
    public String getName() {
        return device.getName();
    }


    @Override
    public int getMajorClass() {
        int cls = 0;
        if (device != null) {
            BluetoothClass btClass = device.getBluetoothClass();
            if (btClass != null)
                cls = btClass.getDeviceClass() & 0x0000FF00;
        }
        return cls;
    }


    @Override
    public int getMinorClass() {
        int cls = 0;
        if (device != null) {
            BluetoothClass btClass = device.getBluetoothClass();
            if (btClass != null)
                cls = btClass.getDeviceClass() & 0x000000ff;
        }
        return cls;
    }


    @Override
    public int getServiceClasses() {
        int result = 0;
        if (device != null) {
            BluetoothClass blueClass = device.getBluetoothClass();
            result = withServiceFlag(blueClass, BluetoothClass.Service.RENDER,
                    withServiceFlag(blueClass, BluetoothClass.Service.NETWORKING,
                            withServiceFlag(blueClass, BluetoothClass.Service.OBJECT_TRANSFER,
                                    withServiceFlag(blueClass, BluetoothClass.Service.TELEPHONY,
                                            withServiceFlag(blueClass, BluetoothClass.Service.INFORMATION,
                                                    withServiceFlag(blueClass, BluetoothClass.Service.POSITIONING,
                                                            withServiceFlag(blueClass, BluetoothClass.Service.LIMITED_DISCOVERABILITY,
                                                                    withServiceFlag(blueClass, BluetoothClass.Service.CAPTURE,
                                                                            withServiceFlag(blueClass, BluetoothClass.Service.AUDIO, 0)))))))));
        }

        return result;
    }

    @Override
    public boolean isBonded() {
        return device.getBondState() == BluetoothDevice.BOND_BONDED;
    }


    public BluetoothDevice getDevice() {
        return device;
    }
}
