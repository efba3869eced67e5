package app.ble.session;

import java.util.Vector;

/**
 * The devices found when more than one answered, and the address the user chose among them.
 */
public class DeviceChoice {
    /** DeviceInfo elements */
    public final Vector entries = new Vector();
    /** the chosen device's address */
    public String selectedAddress;
}
