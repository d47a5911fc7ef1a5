/*
 * Adapts a Task to the platform's back-invocation callback, so each back gesture runs the Task
 * once.
 */
package app.driver.ui;

import android.window.OnBackInvokedCallback;

import actions.Task;

public final class BackCallback implements OnBackInvokedCallback {
  public final Task action;

  public BackCallback(final Task action) {
    this.action = action;
  }

  @Override
  public void onBackInvoked() {
    action.run();
  }
}
