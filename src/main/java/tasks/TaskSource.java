/*
 * Holds the task that its producer completes, such as MessagingRunnable with a push token.
 */
package tasks;

public final class TaskSource {
  public final TaskImpl task = new TaskImpl();
}
