/*
 * Runs a callable for AppUtils.submitCallable and completes the task with its value, or with the
 * exception it throws. The code and flag that AppUtils passes are kept as given.
 */
package tasks;

import java.util.concurrent.Callable;

public final class CallableRunnable implements Runnable {
  public final TaskImpl task;
  public final Callable callable;
  public final int code;
  public final boolean flag;

  public CallableRunnable(TaskImpl task, Callable callable, int code, boolean flag) {
    this.task = task;
    this.callable = callable;
    this.code = code;
    this.flag = flag;
  }

  @Override
  public void run() {
    try {
      task.setResult(callable.call());
    } catch (Exception e) {
      task.setException(e);
    }
  }
}
