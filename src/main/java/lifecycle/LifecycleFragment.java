/*
 * A headless fragment that ties callbacks to its activity's lifecycle: on stop, each registered
 * TaskOnStopCallback runs. FRAGMENTS caches the fragment of each activity, held weakly.
 */
package lifecycle;

import android.app.Activity;
import android.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import tasks.TaskOnStopCallback;

public final class LifecycleFragment extends Fragment {
  public static final WeakHashMap<Activity, WeakReference<LifecycleFragment>> FRAGMENTS =
      new WeakHashMap<>();
  public final Map<String, TaskOnStopCallback> callbacks = new HashMap<>();

  @Override
  public void onStop() {
    super.onStop();
    final ArrayList<TaskOnStopCallback> stopped;
    synchronized (this) {
      stopped = new ArrayList<>(callbacks.values());
    }
    for (TaskOnStopCallback callback : stopped) {
      callback.onStop();
    }
  }
}
