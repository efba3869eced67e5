/*
 * Classifies a Bluetooth device into one of four integer types using its address prefix, its
 * class-of-device fields and its friendly name, all read through abstract accessors that a
 * subclass supplies. getType runs the detection once and caches the code. The type checks and the
 * connection policy all derive from that cached code, so only a B-Box allows an insecure connect,
 * and every other type, unknown included, asks for its bond to be removed on disconnect.
 */
package app.ble.session;

import app.util.LogManager;
import app.util.Logger;
import app.util.StringUtils;

/**
 * Gets information about the device, derives type (portable, non-portable, unknown) from available
 * information.
 */
public abstract class DeviceInfo {

    /**
     * Compared with startsWith against getAddress, so the address must be bare hex digits in the
     * same case.
     */
    public static String ROVING_ADDRESS_PREFIX = "000666"; // Mac address prefix
    public static String BBOX_ADDRESS_PREFIX = "001755";   // Mac address prefix
    public static String BBOX_ADDRESS_PREFIX_2 = "001755"; // Mac address prefix

    public static String NAME_PREFIX = "supra";
    public static String BBOX_NAME_SUFFIX = "keybox";
    public static String TRAC_NAME_SUFFIX = "device";

    // -1 until the type has been detected
    protected int cachedType = -1;
    protected static final Logger LOG = LogManager.getLogger(DeviceInfo.class.getName());

    public abstract String getAddress();

    public abstract String getName();

    public abstract int getMajorClass();

    public abstract int getMinorClass();

    public abstract int getServiceClasses();

    /**
     * The -1 sentinel triggers detection on the first call. detectType only returns 0 to 3, so
     * later calls reuse the stored code.
     */
    public int getType() {
        if (cachedType == -1)
            cachedType = detectType();
        return cachedType;
    }

    /**
     * Type 2 covers both name suffixes, the B-Box one and the TRAC one.
     */
    public boolean isBBox() {
        return (getType() == 2);
    }

    public boolean isFob() {
        // Both fob kinds count, the non-portable type 1 and the roving type 3.
        return (getType() == 1 ||
                getType() == 3);
    }

    public abstract boolean isBonded();

    public boolean isRoving() {
        return (getType() == 3);
    }

    /**
     * A B-Box takes an insecure RFCOMM connection without pairing; fobs are paired for the session.
     */
    public boolean allowsInsecureConnect() {
        return isBBox();
    }

    /**
     * A device paired for the session is unpaired again after it.
     */
    public boolean removeBondOnDisconnect() {
        // True for every type except B-Box, including unknown.
        return !allowsInsecureConnect();
    }

    // Types: 0 unknown, 1 non-portable fob, 2 B-Box, 3 portable (roving) fob
    private int detectType() {

        String address = getAddress();
        if (address == null) {
            LOG.debug("setType", "Address is Null, Type is Unknown");
            return 0;
        }

        // Known address prefix, check the device class to refine the type
        if (address.startsWith(ROVING_ADDRESS_PREFIX) ||
                address.startsWith(BBOX_ADDRESS_PREFIX) ||
                address.startsWith(BBOX_ADDRESS_PREFIX_2)) {

            // The class fields are read only once the address prefix has matched.
            int serviceClasses = getServiceClasses();
            int bluetoothMajorClass = getMajorClass();
            int bluetoothMinorClass = getMinorClass();

            LOG.debug("setType", "ServiceClasses=" + serviceClasses + ", MajorDeviceClass=" + bluetoothMajorClass + ", MinorDeviceClass=" + bluetoothMinorClass);


            // All three being zero means the class carried nothing usable, as the wrapper reports
            // when the class is absent, so the friendly name decides the type instead.
            if ((serviceClasses == 0 && bluetoothMajorClass == 0 && bluetoothMinorClass == 0) &&
                    (address.startsWith(ROVING_ADDRESS_PREFIX) || address.startsWith(BBOX_ADDRESS_PREFIX) || address.startsWith(BBOX_ADDRESS_PREFIX_2))) {
                //Check the friendly name field to see if it says something interesting
                String friendlyName = getName();
                if (friendlyName == null) {
                    LOG.debug("setType", "Name is Null, Type is Unknown");
                    return 0;
                }

                // Require the name prefix and a minimum name length
                if (!friendlyName.toLowerCase().startsWith(NAME_PREFIX) || friendlyName.length() < 10) {
                    LOG.debug("setType", "Name incorrect, Type is Unknown");
                    return 0;
                }

                // The roving prefix is tested first, so a matching name gives type 3 without
                // looking at its suffix.
                if (address.startsWith(ROVING_ADDRESS_PREFIX)) {
                    LOG.debug("setType", "Checked Address, Type is FOB");
                    return 3;
                }

                // Tell B-Box from fob by the friendly name
                if (address.startsWith(BBOX_ADDRESS_PREFIX) || address.startsWith(BBOX_ADDRESS_PREFIX_2)) {
                    // Suffixes are tested before the hex check. A name ending in "keybox" gives 2
                    // even if characters 6 to 9 are hex.
                    if (friendlyName.toLowerCase().endsWith(BBOX_NAME_SUFFIX)) {
                        LOG.debug("setType", "Checked Address and friendly name, Type is B-Box");
                        return 2;
                    }
                    else if (friendlyName.toLowerCase().endsWith(TRAC_NAME_SUFFIX)) {
                        LOG.debug("setType", "Checked Address and friendly name, Type is TRAC");
                        return 2;
                    } else if (StringUtils.isHexDigits(friendlyName.toLowerCase().substring(6, 10))) {
                        LOG.debug("setType", "Checked Address and friendly name, Type is FOB");
                        return 1;
                    } else {
                        LOG.debug("setType", "B-Box address, but friendly name suffix Unknown");
                        return 0;
                    }
                }
                // Otherwise, ignore it
                else {
                    return 0;
                }

            } else if (serviceClasses == 0 && bluetoothMajorClass == 0x1F00 && bluetoothMinorClass == 0xFC) {
                if (address.startsWith(ROVING_ADDRESS_PREFIX)) {
                    LOG.debug("setType", "Type is FOB Roving");
                    return 3;
                } else if (address.startsWith(BBOX_ADDRESS_PREFIX_2)) {
                    LOG.debug("setType", "Type is FOB");
                    return 1;
                } else {
                    return 0;
                }
            } else if (serviceClasses == 0x240000 && bluetoothMajorClass == 0x400 && bluetoothMinorClass == 0x04) {
                LOG.debug("setType", "Type is FOB");
                return 1;
            }
            // B-Box
            else if (serviceClasses == 0 && bluetoothMajorClass == 0x1F00 && bluetoothMinorClass == 0x00) {
                LOG.debug("setType", "Type is B-Box");
                return 2;
            } else {
                // Any other class combination leaves the type unknown.
                return 0;
            }

        } else {
            LOG.debug("setType", "Address Does Not have a valid Mac Address, Type is Unknown");
            return 0;
        }

    }


}
