/*
 * Called with a task's result when it completes successfully.
 */
package tasks;

public interface SuccessCallback {
  void onSuccess(Object result);
}
