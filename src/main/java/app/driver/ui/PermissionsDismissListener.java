/*
 * When the permissions dialog closes, this drops the activity's reference to it and answers any
 * held geolocation prompt with whether coarse location is now granted. It then records that
 * permissions were introduced.
 */
package app.driver.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.lanrovik.driver.MainActivity;

public final class PermissionsDismissListener implements DialogInterface.OnDismissListener {
  public final MainActivity activity;

  public PermissionsDismissListener(final MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    activity.permissionDialog = null;
    activity.invokeGeolocationCallback(activity.hasCoarseLocation());
    activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("permissionsIntroduced", true).apply();
  }
}
