/*
 * Registers a BackCallback with a window's back dispatcher at default priority, so back presses
 * run the callback's Task.
 */
package app.driver.ui;

import android.window.OnBackInvokedDispatcher;

public abstract class BackInvokeRegistrar {
  public static void register(OnBackInvokedDispatcher dispatcher, BackCallback callback) {
    dispatcher.registerOnBackInvokedCallback(
        OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
  }
}
