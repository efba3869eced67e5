/*
 * Holds the hex name parts that discovery accepts; the array is empty, so getAllowedNames always
 * returns a zero-length array.
 */
package app.ble.session;

/**
 * Hex parts of LE device names of the form {@code <decimal>.<hex>} whose devices discovery takes as
 * GATT devices. No such part is listed, so these devices are passed over.
 */
public final class DeviceNameFilter {

    private static final String[] allowedNames = new String[0];

    public static String[] getAllowedNames() {
        return allowedNames;
    }
}
