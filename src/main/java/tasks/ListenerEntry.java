/*
 * One listener of a task: an executor paired with a success, failure or cancel callback. Given the
 * completed task, it runs on its executor the callback that matches the outcome, and nothing for
 * another outcome. cancel() drops the callback, so nothing runs after it, even a run already
 * handed to the executor.
 */
package tasks;

import java.util.concurrent.Executor;

public final class ListenerEntry {
  private final Executor executor;
  private SuccessCallback success;
  private FailureCallback failure;
  private CancelCallback cancel;

  public ListenerEntry(Executor executor, SuccessCallback callback) {
    this.executor = executor;
    this.success = callback;
  }

  public ListenerEntry(Executor executor, FailureCallback callback) {
    this.executor = executor;
    this.failure = callback;
  }

  public ListenerEntry(Executor executor, CancelCallback callback) {
    this.executor = executor;
    this.cancel = callback;
  }

  public synchronized void cancel() {
    success = null;
    failure = null;
    cancel = null;
  }

  public void onComplete(final TaskImpl task) {
    executor.execute(() -> {
      final SuccessCallback onSuccess;
      final FailureCallback onFailure;
      final CancelCallback onCancel;
      synchronized (this) {
        onSuccess = success;
        onFailure = failure;
        onCancel = cancel;
      }
      if (task.canceled) {
        if (onCancel != null) onCancel.onCanceled();
      } else if (task.isSuccessful()) {
        if (onSuccess != null) onSuccess.onSuccess(task.getResult());
      } else if (onFailure != null) {
        onFailure.onFailure(task.getException());
      }
    });
  }
}
