/*
 * Cancels the task listeners tied to an activity when its lifecycle fragment stops, so no result
 * reaches an activity that has stopped. It registers itself in the fragment's callbacks under
 * "TaskOnStopCallback"; the listeners are held weakly.
 */
package tasks;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import lifecycle.LifecycleFragment;

public final class TaskOnStopCallback {
  public final List<WeakReference<ListenerEntry>> listeners = new ArrayList<>();

  public TaskOnStopCallback(LifecycleFragment fragment) {
    fragment.callbacks.put("TaskOnStopCallback", this);
  }

  public void onStop() {
    synchronized (listeners) {
      for (WeakReference<ListenerEntry> reference : listeners) {
        ListenerEntry entry = reference.get();
        if (entry != null) {
          entry.cancel();
        }
      }
      listeners.clear();
    }
  }
}
