/*
 * Opens its latch on any outcome, so a thread blocked in AppUtils.awaitTask wakes once the task
 * completes.
 */
package tasks;

import java.util.concurrent.CountDownLatch;

public final class AwaitListener implements SuccessCallback, FailureCallback, CancelCallback {
  public final CountDownLatch latch = new CountDownLatch(1);

  @Override
  public void onSuccess(Object result) {
    latch.countDown();
  }

  @Override
  public void onFailure(Exception exception) {
    latch.countDown();
  }

  @Override
  public void onCanceled() {
    latch.countDown();
  }
}
