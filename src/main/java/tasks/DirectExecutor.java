/*
 * Runs each runnable at once on the calling thread.
 */
package tasks;

import java.util.concurrent.Executor;

public final class DirectExecutor implements Executor {
  @Override
  public void execute(Runnable runnable) {
    runnable.run();
  }
}
