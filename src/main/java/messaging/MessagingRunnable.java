/*
 * Fetches the messaging token on the messaging executor and completes the source's task with it,
 * or with the exception the fetch throws. The code it is built with is kept as given.
 */
package messaging;

import com.google.firebase.messaging.FirebaseMessaging;

import tasks.TaskSource;

public final class MessagingRunnable implements Runnable {
  public final FirebaseMessaging messaging;
  public final TaskSource source;
  public final int code;

  public MessagingRunnable(FirebaseMessaging messaging, TaskSource source, int code) {
    this.messaging = messaging;
    this.source = source;
    this.code = code;
  }

  @Override
  public void run() {
    try {
      source.task.setResult(messaging.blockingGetToken());
    } catch (Exception e) {
      source.task.setException(e);
    }
  }
}
