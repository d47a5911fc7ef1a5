/*
 * Runs an activity action as a Task. The app creates it with code 2, the API 33+ back callback,
 * which takes the activity's back path.
 */
package callbacks;

import actions.Task;

import com.lanrovik.driver.MainActivity;

public final class ActivityCallback implements Task {
  public final int action;
  public final MainActivity activity;

  public ActivityCallback(final int action, final MainActivity activity) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.onBackPressed();
  }
}
