/*
 * Helpers for running code on the Android main thread and for sleeping; both swallow exceptions.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

  public static boolean isMainThread() {
    return Looper.myLooper() == Looper.getMainLooper();
  }

  public static void runOnUiThread(final Runnable runnable) {
    try {
      if (isMainThread()) {
        runSafely(runnable);
      }
      else {
        // The posted task calls runOnUiThread again, now on the main looper, so isMainThread is
        // true and the runnable runs directly.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            ThreadUtils.runOnUiThread(runnable);
          }
        });
      }
    }
    catch (Exception ignored) {
    }
  }

  private static void runSafely(Runnable runnable) {
    if (runnable != null) {
      try {
        runnable.run();
      }
      catch (Exception e) {}
    }
  }


  public static void sleep(String msg, long millis) {
    try {
      Thread.sleep(millis);
    }
    catch (InterruptedException e) {
      // Restores the interrupt flag so callers can still see the interruption.
      Thread.currentThread().interrupt();
    }
    catch (Exception e) {}
  }

}
