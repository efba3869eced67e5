/*
 * Routes messages to the one StorageList set by setLogger. After reset, later calls act on no
 * list.
 */
package app.util;

import java.util.Vector;

/**
 * Static holder of the application's StorageList log. Every call does nothing while no logger
 * is set.
 */
public final class AppLog {
	public static final String TAG = "eKEY";

	private static StorageList logger = null;

	public static void setLogger(StorageList list) {
		logger = list;
	}

	public static void reset() {
		logger = null;
	}

	public static void log(String msg) {
		// Read once into a local, so a reset after the check cannot cause a NullPointerException.
		StorageList list = logger;
		if(list != null)
			list.addEntry(msg);
	}

	public static void logError(Class source, String method, Throwable t) {
		// Gives, for example, "app.util.Foo.run, java.io.IOException: lost", using
		// Throwable.toString.
		log(source.getName() + "." + method + ", " + t);
	}

	public static Vector getEntries() {
		StorageList list = logger;
		return list != null ? list.getEntries() : null;
	}

	public static void flush() {
		StorageList list = logger;
		if(list != null)
			list.clearEntries();
	}
}
