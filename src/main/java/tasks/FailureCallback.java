/*
 * Called with a task's exception when it completes with a failure.
 */
package tasks;

public interface FailureCallback {
  void onFailure(Exception exception);
}
