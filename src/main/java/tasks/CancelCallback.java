/*
 * Called when a task completes as cancelled.
 */
package tasks;

public interface CancelCallback {
  void onCanceled();
}
