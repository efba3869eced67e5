/*
 * Static settings written elsewhere and read by discovery. Neither field is volatile, so under the
 * Java memory model a write on one thread need not be seen at once on another.
 */
package app.ble.session;

/**
 * Process-wide discovery settings read by DiscoveryTask: an optional colon-free device address that
 * alone passes the scan filter, and a switch that turns scanning off.
 */
public final class ScanConfig {

    /**
     * Compared case-insensitively with the colon-free address; null or empty means no address filter.
     */
    public static String addressFilter = null;

    public static boolean scanDisabled = false;
}
