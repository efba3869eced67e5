/*
 * Lets code that expects a StorageList send entries to the Android log at debug level; nothing is
 * kept, so getEntries returns null.
 */
package app.util;

import java.util.Vector;

public class LogWriter implements StorageList {
  
  private AndroidLogger logger;
  
  public LogWriter(String name) {
    logger = new AndroidLogger(name, 2);
  }

  @Override
  public Vector getEntries() {
    return null;
  }

  @Override
  public void clearEntries() {
  }

  @Override
  public void addEntry(String text) {
    logger.debug("", text);
  }

}
