/*
 * Reads and writes app settings in one private SharedPreferences file, named by the same constant
 * in every method. Getters return the caller's default whenever the key is absent. Setters and
 * removals use commit, so the value is on disk before the call returns. On top of these it keeps a
 * device GUID, plus a counter of consecutive UDID mismatch errors and its limit.
 */
package app.diag.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class PrefsStore {
    public static boolean getBoolean(Context context, String name, boolean defaultValue) {
        final String Name = "com.brivono.fs.trac_ekey.AppPrefs";
        // When prefs is null, each getter returns the default and each setter does nothing.
        SharedPreferences prefs = context.getSharedPreferences(Name, Context.MODE_PRIVATE);
        if (prefs != null) {
            // A stored value of another type under this name makes getBoolean throw
            // ClassCastException.
            if (prefs.contains(name)) {
                defaultValue = prefs.getBoolean(name, defaultValue);
            }
        }
        return defaultValue;
    }

    public static int getInt(Context context, String name, int defaultValue) {
        final String Prefs = "com.brivono.fs.trac_ekey.AppPrefs";
        SharedPreferences prefs = context.getSharedPreferences(Prefs, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(name)) {
                defaultValue = prefs.getInt(name, defaultValue);
            }
        }
        return defaultValue;
    }

    public static String getString(Context context, String name, String defaultValue) {
        final String Prefs = "com.brivono.fs.trac_ekey.AppPrefs";
        SharedPreferences prefs = context.getSharedPreferences(Prefs, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(name)) {
                defaultValue = prefs.getString(name, defaultValue);
            }
        }
        return defaultValue;
    }

    public static int getUdidMismatchLimit(Context context) {
        // A stored UdidMismatchLimit overrides the default of 7.
        return getInt(context, "UdidMismatchLimit", 7);
    }

    public static int getMismatchErrorCount(Context context) {
        return getInt(context, "ConsecutiveUdidMismatchErrors", 0);
    }

    public static String getOrCreateDeviceGuid(Context context) {
        // The GUID is created once and then reused: the first call stores a new value and later
        // calls read it back.
        String value = getString(context, "DeviceGuid", null);
        if (value == null) {
            // The value is the decimal form of the absolute hash of a random UUID string, so it is
            // a short number rather than the UUID itself.
            value = Integer.toString(Math.abs(UUID.randomUUID().toString().hashCode()));
            putString(context, "DeviceGuid", value);
        }
        return value;
    }

    public static void incrementMismatchErrors(Context context) {
        // This reads and then writes: with nothing stored, the first call saves 1. The count
        // resets only through clearMismatchErrors.
        int count = getMismatchErrorCount(context) + 1;
        putInt(context, "ConsecutiveUdidMismatchErrors", count);
    }

    public static void generateDeviceGuid(Context context) {
        // Unlike getOrCreateDeviceGuid, this overwrites any stored GUID with a new one.
        String guid = Integer.toString(Math.abs(UUID.randomUUID().toString().hashCode()));
        putString(context, "DeviceGuid", guid);
    }

    public static void remove(Context context, String name) {
        final String Prefs = "com.brivono.fs.trac_ekey.AppPrefs";
        SharedPreferences prefs = context.getSharedPreferences(Prefs, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(name);
            // commit writes synchronously, and its boolean result is ignored.
            editor.commit();
        }
    }

    public static void removeKey(Context context) {
        // A forced sync drops a pending switch to another key.
        remove(context, KeyboxStore.PREFS_NEW_SERIAL_NUMBER);
    }

    public static void clearMismatchErrors(Context context) {
        // Removing the key rather than writing 0 lets getMismatchErrorCount fall back to its
        // default of 0.
        remove(context, "ConsecutiveUdidMismatchErrors");
    }

    public static void putBoolean(Context context, String name, boolean value) {
        final String Prefs = "com.brivono.fs.trac_ekey.AppPrefs";
        SharedPreferences prefs = context.getSharedPreferences(Prefs, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(name, value);
            editor.commit();
        }
    }

    public static void setDeviceGuid(Context context, String guid) {
        putString(context, "DeviceGuid", guid);
    }

    public static void putInt(Context context, String name, int value) {
        final String Prefs = "com.brivono.fs.trac_ekey.AppPrefs";
        SharedPreferences prefs = context.getSharedPreferences(Prefs, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(name, value);
            editor.commit();
        }
    }

    public static void putString(Context context, String name, String value) {
        final String Prefs = "com.brivono.fs.trac_ekey.AppPrefs";
        SharedPreferences prefs = context.getSharedPreferences(Prefs, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(name, value);
            editor.commit();
        }
    }
}
