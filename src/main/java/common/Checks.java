/*
 * Argument and thread checks for the task helpers in AppUtils.
 */
package common;

import android.os.Looper;

public abstract class Checks {
  public static void checkNotMainThread() {
    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
      throw new IllegalStateException("Must not be called on the main application thread");
    }
  }

  public static <T> T checkNotNull(T value, String message) {
    if (value == null) {
      throw new NullPointerException(message);
    }
    return value;
  }
}
