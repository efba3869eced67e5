package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.util.LogManager;

public class StringUtils {

  static {
    LogManager.getLogger(StringUtils.class.getName());
    new Handler(Looper.getMainLooper());
  }

  /**
   * A null input is returned unchanged.
   */
  public static final String stripCarriageReturns(final String s) {
    return (s != null) ? s.replace("\r", "") : s;
  }

  /**
   * Each line feed becomes one space. Strip carriage returns first, or "a\r\nb" becomes "a\r b".
   */
  public static final String replaceNewlines(final String s) {
    return (s != null) ? s.replace("\n", " ") : s;
  }

  public static final void hideKeyboard(Activity activity) {
  }

  /**
   * Removes all colons from a string and trims surrounding whitespace.
   * @param s the string, may be null
   * @return new string
   */
  public static final String stripColons(final String s) {
    return (s != null) ? s.replace(":", "").trim() : s;
  }
}
