/*
 * A unit of work with no arguments and no result, run by BackCallback on each back gesture.
 */
package actions;

public interface Task {
  void run();
}
