/*
 * The outcome of work that completes once, with a result or an exception. Listener entries wait in
 * the dispatcher until the task is complete; drainPending then hands each queued entry the outcome
 * once and empties the queue. Completing the task drains too, so an entry queued before or after
 * completion runs exactly once. One lock guards the outcome and the queue, and no callback runs
 * while it is held.
 */
package tasks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.Executor;

public final class TaskImpl {
  private final Object lock = new Object();
  public final Dispatcher dispatcher = new Dispatcher();
  public volatile boolean canceled;
  private boolean complete;
  private Object result;
  private Exception exception;

  /** The queue of listener entries waiting for the task's outcome. */
  public final class Dispatcher {
    private final ArrayDeque<ListenerEntry> pending = new ArrayDeque<>();

    public void execute(ListenerEntry entry) {
      synchronized (lock) {
        pending.add(entry);
      }
    }
  }

  public void setResult(Object result) {
    synchronized (lock) {
      this.result = result;
      complete = true;
    }
    drainPending();
  }

  public void setException(Exception exception) {
    synchronized (lock) {
      this.exception = exception;
      complete = true;
    }
    drainPending();
  }

  public boolean isComplete() {
    synchronized (lock) {
      return complete;
    }
  }

  public boolean isSuccessful() {
    synchronized (lock) {
      return complete && !canceled && exception == null;
    }
  }

  public Object getResult() {
    synchronized (lock) {
      return result;
    }
  }

  public Exception getException() {
    synchronized (lock) {
      return exception;
    }
  }

  public TaskImpl addListener(Executor executor, FailureCallback callback) {
    dispatcher.execute(new ListenerEntry(executor, callback));
    drainPending();
    return this;
  }

  public void drainPending() {
    final ArrayList<ListenerEntry> entries;
    synchronized (lock) {
      if (!complete) {
        return;
      }
      entries = new ArrayList<>(dispatcher.pending);
      dispatcher.pending.clear();
    }
    for (ListenerEntry entry : entries) {
      entry.onComplete(this);
    }
  }
}
