/*
 * Static window helpers: one zeroes the insets of the given type mask on an insets builder, and
 * the other lets window content extend under the system bars.
 */
package app.driver.ui;

import android.graphics.Insets;
import android.view.Window;
import android.view.WindowInsets;

public abstract class WindowInsetsHelper {
  public static WindowInsets.Builder withInsets(WindowInsets.Builder builder, int typeMask) {
    return builder.setInsets(typeMask, Insets.NONE);
  }

  public static void disableFitSystemWindows(Window window) {
    window.setDecorFitsSystemWindows(false);
  }
}
