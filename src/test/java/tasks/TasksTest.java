/*
 * Robolectric tests of the await helpers in AppUtils and of TaskImpl's listener entries. Both
 * awaits throw IllegalStateException on the main thread, so awaits run on a single worker thread
 * through onWorker, while submitted callables run on a two-thread pool. The listener tests drive a
 * TaskImpl's dispatcher and drainPending directly with ListenerEntry objects. They check that each
 * entry runs once, only for the matching outcome, and never after cancel.
 */
package tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.util.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {
  final ExecutorService pool = Executors.newFixedThreadPool(2);
  final ExecutorService worker = Executors.newSingleThreadExecutor();

  @After
  public void shutdown() {
    pool.shutdownNow();
    worker.shutdownNow();
  }

  /**
   * Blocks until the worker finishes, then rethrows what the call threw in place of the wrapping
   * ExecutionException.
   */
  Object onWorker(Callable<Object> call) throws Exception {
    try {
      return worker.submit(call).get();
    } catch (ExecutionException e) {
      throw (Exception) e.getCause();
    }
  }

  @Test
  public void awaitTaskReturnsWhatTheSubmittedCallableReturns() throws Exception {
    assertEquals("value", onWorker(() -> AppUtils.awaitTask(AppUtils.submitCallable(pool, () -> {
      Thread.sleep(50);
      return "value";
    }))));
    // forResult gives a task that is already complete, so awaiting it needs no pool.
    assertEquals("now", onWorker(() -> AppUtils.awaitTask(AppUtils.forResult("now"))));
    assertTrue(AppUtils.forResult("now").isComplete());
  }

  @Test
  public void aThrowingCallableGivesExecutionExceptionWithItsCause() {
    IOException cause = new IOException("offline");
    // onWorker strips the worker's wrapper, leaving the ExecutionException that awaitTask threw,
    // whose cause is the very IOException the callable threw.
    ExecutionException e = assertThrows(ExecutionException.class, () -> onWorker(
        () -> AppUtils.awaitTask(AppUtils.submitCallable(pool, () -> {
          throw cause;
        }))));
    assertSame(cause, e.getCause());
  }

  @Test
  public void awaitTaskTimeoutGivesUpOnATaskThatNeverCompletes() {
    long start = System.nanoTime();
    assertThrows(TimeoutException.class, () -> onWorker(() -> AppUtils.awaitTaskTimeout(new TaskImpl(), 1)));
    // The elapsed time shows that the wait of 1 lasted at least 0.9 seconds instead of failing at
    // once.
    assertTrue(System.nanoTime() - start >= 900_000_000L);
  }

  @Test
  public void bothAwaitsRefuseTheMainThread() {
    // The test thread is Robolectric's main thread, so even a completed task is refused.
    assertThrows(IllegalStateException.class, () -> AppUtils.awaitTask(AppUtils.forResult(1)));
    assertThrows(IllegalStateException.class, () -> AppUtils.awaitTaskTimeout(AppUtils.forResult(1), 1));
  }

  @Test
  public void entriesRunOnceForTheMatchingOutcome() {
    AtomicInteger successes = new AtomicInteger();
    AtomicInteger failures = new AtomicInteger();
    TaskImpl task = new TaskImpl();
    task.dispatcher.execute(new ListenerEntry(DefaultExecutors.DIRECT, (SuccessCallback) result -> successes.incrementAndGet()));
    // This callback counts failures, and the task only succeeds, so it must never run.
    task.addListener(DefaultExecutors.DIRECT, exception -> failures.incrementAndGet());
    task.drainPending();
    assertEquals(0, successes.get());
    task.setResult("r");
    assertEquals(1, successes.get());

    task.dispatcher.execute(new ListenerEntry(DefaultExecutors.DIRECT, (SuccessCallback) result -> successes.incrementAndGet()));
    // An entry added after completion runs for the kept result, and the second drain does not run
    // it again.
    task.drainPending();
    task.drainPending();
    assertEquals(2, successes.get());
    assertEquals(0, failures.get());
  }

  @Test
  public void aCancelledEntryNeverRuns() {
    List<Runnable> deferred = new ArrayList<>();
    AtomicInteger runs = new AtomicInteger();
    TaskImpl task = new TaskImpl();
    // deferred::add holds each runnable without running it, so entries can be cancelled after
    // their executor already has them.
    ListenerEntry handedOn = new ListenerEntry(deferred::add, (SuccessCallback) result -> runs.incrementAndGet());
    ListenerEntry queued = new ListenerEntry(deferred::add, (SuccessCallback) result -> runs.incrementAndGet());
    task.dispatcher.execute(handedOn);
    // handedOn reaches its executor before the result and queued only after being cancelled, yet
    // neither runs when the held runnables finally execute.
    task.setResult("r");
    handedOn.cancel();
    queued.cancel();
    task.dispatcher.execute(queued);
    task.drainPending();
    deferred.forEach(Runnable::run);
    assertEquals(0, runs.get());
  }
}
