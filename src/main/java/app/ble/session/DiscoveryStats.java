/*
 * One static value, zero at start, written and read without synchronization.
 */
package app.ble.session;

/**
 * Timing of the latest discovery that found a device, in milliseconds from the start of discover().
 */
public final class DiscoveryStats {

    public static long discoveryTime = 0;
}
