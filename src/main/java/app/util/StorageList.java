package app.util;

import java.util.Vector;

/**
 * A list of log entries (the messages AppLog.log adds). getEntries returns a raw Vector.
 */
public interface StorageList {
	public Vector getEntries();
	public void clearEntries();
	public void addEntry(String text);
}
