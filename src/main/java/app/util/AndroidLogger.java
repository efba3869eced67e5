/*
 * Logger backend that writes to the Android log. Each message becomes one tab-separated line built
 * from the inherited context, the level, the logger name, the category, the message and, if given,
 * the exception text. The line is sent at an Android priority derived from the level name.
 */
package app.util;

import android.util.Log;

class AndroidLogger extends Logger {
  
  protected char separator;
  
  //--------------------------------------------------------
  // Construction
  //--------------------------------------------------------
  
  public AndroidLogger(final String name, final int level) {
    super(name, level);
    separator = '\t';
  }
  
  
  //--------------------------------------------------------
  // Implementation
  //--------------------------------------------------------
  
  private static final int toPriority(String lev) {
    // Level 2 maps to DEBUG, 4 to WARN, and 5 and 6 to ERROR; any other level, including an
    // unrecognised name, is logged as VERBOSE.
    int ilev = Logger.levelFromName(lev);
    switch (ilev) {
    case 2:
      return Log.DEBUG; 
    case 4:
      return Log.WARN; 
    case 5:
    case 6:
      return Log.ERROR; 
    default:
      return Log.VERBOSE; 
    }
  }
  
  @Override
  protected void write(final String lev, final String cat, final String msg, Throwable caught) {
    StringBuffer buf = new StringBuffer();
    
    appendContext(buf);
    
    buf.append(separator);
    buf.append(lev);
    buf.append(separator);
    buf.append(name);
    buf.append(separator);
    buf.append(cat);
    buf.append(separator);
    buf.append(msg);
    
    if (caught != null) {
      buf.append(separator);
      buf.append(caught.toString());
    }
    
    String out = buf.toString();
    int max = out.length();
    // Log.println returns the number of bytes written; the loop advances by that count and stops
    // when it is not positive.
    for (int i = 0; i < max; ) {
      i += Log.println(toPriority(lev), AppLog.TAG, out.substring(i));
      if (i <= 0) {
        break;
      }
    }
  }

}
