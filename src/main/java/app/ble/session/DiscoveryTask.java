package app.ble.session;

import java.util.Enumeration;
import java.util.Hashtable;

import app.diag.model.Event;
import app.diag.model.EventSink;
import app.diag.storage.KeyboxStore;
import app.util.LogManager;
import app.util.Logger;

/**
 * This class holds the top level discover() method, and the scan filter logic.
 */
@SuppressWarnings("WeakerAccess")
public abstract class DiscoveryTask extends KeyboxActionRunner {

    protected static final Logger LOG = LogManager.getLogger(DiscoveryTask.class.getName());

    protected long startTime;

    protected abstract boolean enableBluetooth() throws InterruptedException;

    protected boolean scanEnabled = true;

    protected boolean filterEnabled = true; // Disables the scan filter when false

    // Devices seen between scans, cleared when discovery starts
    protected final Hashtable seenDevices = new Hashtable();

    // Devices found by the current inquiry, keyed by address
    protected final Hashtable discoveredDevices = new Hashtable();

    public DiscoveryTask(EventSink eventSink, KeyboxStore store) {
        super(eventSink, store);
    }

    /**
     * Returns true for every device, even null, when the filter is disabled. A non-empty address
     * filter is compared case-insensitively against the colon-free address. A device with no
     * address falls through to the type check.
     */
    protected boolean filterDevice(DeviceInfo device) {

        if (!filterEnabled) {
            LOG.debug("filterDevice", "Discovery Filter is Disabled, Returning True");
            return true;
        }

        if (device == null) {
            LOG.debug("filterDevice", "device is NULL, returning false");
            return false;
        }

        // If a explicity address filter exists, check it here and ignore all others
        String addressFilter = ScanConfig.addressFilter;
        if (addressFilter != null && addressFilter.length() > 0) {
            String addr = device.getAddress();
            if (addr != null)
                return addr.equalsIgnoreCase(ScanConfig.addressFilter);
        }

        // Otherwise, filter by device type
        return (device.isFob() || device.isBBox());
    }


    protected abstract void prepareScan() throws InterruptedException;

    /**
     * The global ScanConfig switch overrides this task's own scanEnabled.
     */
    protected boolean isScanAllowed() {
        if (ScanConfig.scanDisabled) return false;
        return scanEnabled;
    }


    protected abstract int startInquiry();

    /**
     * First phase of operation -- scanning for devices, saving the selected device as selectedDevice in
     * the KeyboxActionRunner object.
     *
     * @return status code
     */
    @Override
    protected int discover() {
        try {
            startTime = System.currentTimeMillis();

            // Clear out index list
            seenDevices.clear();

            prepareScan();

            boolean foundDevices = false;
            // Inquiries repeat until at least one device is found. The loop ends otherwise only
            // through a nonzero status or an exception.
            while (!foundDevices) {
                int status;

                // Check for cancel
                status = resolveStatus(0);
                if (status != 0)
                    return status;

                // start of inquiry - reset the found devices
                discoveredDevices.clear();

                boolean enabled = enableBluetooth();
                LOG.debug("discover", "enableBluetooth returned " + enabled);
                if (!enabled) {
                    return 39444;
                }

                // Check for cancel
                status = resolveStatus(0);
                if (status != 0)
                    return status;


                LOG.debug("discover", "Starting Bluetooth Inquiry...");
                notified = false;
                status = startInquiry();
                if (status != 0)
                    return status;
                else
                    synchronized (this) {
                        // Blocks until safeNotify has run since the inquiry started, or a stop or
                        // watchdog has set a status. If the thread is interrupted instead,
                        // discovery returns 39462.
                        while (!notified && resolveStatus(0) == 0)
                            this.wait();
                    }

                // Check for cancel
                status = resolveStatus(0);
                if (status != 0)
                    return status;

                // discoveredDevices is cleared at the start of each round, so this counts only the
                // latest inquiry.
                int numberOfDevicesFound = discoveredDevices.size();
                if (numberOfDevicesFound <= 0) {
                    LOG.debug("discover", "No devices were found, starting over...");
                } else {
                    // Time is measured from the start of discover(), so it includes prepareScan
                    // and any empty rounds. The default device is whichever element the Hashtable
                    // enumerates first, and that order is unspecified.
                    DiscoveryStats.discoveryTime = (System.currentTimeMillis() - this.startTime);


                    // default to first device (the only device if there's only one!)
                    selectedDevice = (DeviceInfo) discoveredDevices.elements().nextElement();

                    // If more than one, need to ask user to pick from list
                    if (numberOfDevicesFound > 1) {
                        DeviceChoice deviceChoice = new DeviceChoice();
                        Enumeration eDevices = discoveredDevices.elements();
                        while (eDevices.hasMoreElements())
                            deviceChoice.entries.addElement(eDevices.nextElement());

                        LOG.debug("discover", "Asking user to select device");
                        // The selection is read as soon as sendEvent returns, so the choice must
                        // be stored in deviceChoice.selectedAddress by then. An address that is not a
                        // key in the table sets selectedDevice to null.
                        eventListener.sendEvent(new Event(259, deviceChoice));
                        LOG.debug("discover", "User selected Address=" + deviceChoice.selectedAddress);

                        // Set to the default the user selected
                        if (deviceChoice.selectedAddress == null) {
                            LOG.debug("discover", "Selected Address is Null!  Using first device in list");
                        } else
                            selectedDevice = (DeviceInfo) discoveredDevices.get(deviceChoice.selectedAddress);
                    }

                    foundDevices = true;

                }
            }


            LOG.debug("discover", "end of discovery - foundDevice:" + foundDevices);

            return resolveStatus(0);

        } catch (InterruptedException e) {
            // Interrupts and all other exceptions map to the same status.
            LOG.error("discover", "Caught an interrupt exception", e);
            return 39462;

        } catch (Exception e) {
            LOG.error("discover", "Caught an exception", e);
            return 39462;
        }
    }
}
