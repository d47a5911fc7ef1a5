/*
 * The executor the await helpers run their listeners on.
 */
package tasks;

public abstract class DefaultExecutors {
  public static final DirectExecutor DIRECT = new DirectExecutor();
}
