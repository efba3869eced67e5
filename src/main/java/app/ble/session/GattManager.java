package app.ble.session;

import android.annotation.TargetApi;
import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import app.util.StringUtils;

/**
 * This class manages 1 or more GattSessions (connections) during it's lifetime.
 */
@TargetApi(18)
public class GattManager {

    /**
     * One session is kept per colon-free address for the life of the process. Nothing in this
     * class removes entries.
     */
    private static HashMap<String, GattSession> connections = new HashMap<>();

    /**
     * Connect to a device so GATT operations can be performed
     *
     * @param ctx         Context
     * @param device      The device you discovered earlier on a device scan
     * @param autoConnect Keep retrying....
     * @param service     Passed on to the session
     * @param timeout     Connection timeout
     * @param gattTimeout GATT command timeout (responses)
     * @param cb          Result callback
     */
    public static void connect(Context ctx, GattDevice device, boolean autoConnect, boolean service, long timeout, long gattTimeout, ResultCallback cb) {
        GattSession session = GattManager.getSession(device);
        if (session != null) session.connect(ctx, autoConnect, service, timeout, gattTimeout, cb);
    }

    /**
     * Disconnect from a device.
     */
    public static void disconnect(GattDevice device, int delayInMillis) {
        GattSession session = GattManager.getSession(device);
        if (session != null) {
            session.cancelPending(null, delayInMillis);

            // Now we can just move to a disconnected state
            session.disconnect();
        }
    }

    /**
     * Returns the session for the device's address, creating one if needed
     *
     * @return The session, or null if the device has no address
     */
    static GattSession getSession(GattDevice device) {
        // A session is created on first request and reused afterwards, so every GattDevice with
        // the same address shares it.
        GattSession session = null;
        String address = device.getAddress();
        if (StringUtils.isNotEmpty(address)) {
            if (connections.containsKey(address))
                session = connections.get(address);

            if (session == null) {
                session = new GattSession(device);
                connections.put(address, session);
            }
        }
        return session;
    }

    /**
     * Detects if a UUID is short or not
     *
     * @param uuid The uuid to check
     * @return If the UUID is short or not
     */
    public static boolean isShortUuid(String uuid) {
        // True only when hexToBytes yields exactly two bytes, i.e. the 16-bit form.
        if (uuid == null || uuid.length() == 0) return false;
        byte bytes[] = StringUtils.hexToBytes(uuid);
        return (bytes != null && bytes.length != 0 && bytes.length == 2);
    }

    public static void clearCache(GattDevice device) {
        GattSession session = GattManager.getSession(device);
        if (session != null) session.clearCache();
    }

    /**
     * Takes a potentially short uuid and returns a full length one
     *
     * @param uuid The short uuid
     * @return The resolved uuid
     */
    public static String toFullUuid(String uuid) {

        // Check the length
        if (!isShortUuid(uuid)) {
            return null;
        }
        // Inserts the 16-bit value into the Bluetooth base UUID. For example, "180D" becomes
        // "0000180D-0000-1000-8000-00805F9B34FB". Full-length input returns null above.
        return String.format(Locale.US, "0000%s-0000-1000-8000-00805F9B34FB", uuid);
    }

    /**
     * Converts a uuid to a full length uuid
     *
     * @param uuid The uuid part
     * @return The converted uuid
     */
    public static UUID toUuid(String uuid) {
        // Returns null for null, empty or non-short input and for any parse failure.
        try {
            String fullUuid = toFullUuid(uuid);
            if (StringUtils.isNotEmpty(fullUuid)) {
                return UUID.fromString(fullUuid);
            }
        } catch (Exception ex) {
        }
        return null;
    }

}
