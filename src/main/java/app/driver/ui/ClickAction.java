/*
 * One click listener serves four buttons, picked by the action code fixed at construction. Code 0
 * handles location access, 1 handles notifications, 2 closes the permissions dialog, and any other
 * code retries loading the driver start page after an error.
 */
package app.driver.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import com.lanrovik.driver.MainActivity;

public final class ClickAction implements View.OnClickListener {
  public final int action;
  public final MainActivity activity;

  public ClickAction(final MainActivity activity, final int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    switch (action) {
      case 0 -> {
        // Location services being off is checked first, because the permission is of no use while
        // the system setting is disabled. A permanent denial can only be undone from the app's
        // details screen.
        if (!activity.isLocationEnabled()) {
          activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else if (activity.isPermissionPermanentlyDenied(Manifest.permission.ACCESS_FINE_LOCATION)) {
          activity.startActivity(
              new Intent(
                  Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                  Uri.fromParts("package", activity.getPackageName(), null)));
        } else {
          // Records, under the permission's own name in private preferences, that it has been
          // asked for. It then requests fine and coarse location together with the geolocation
          // request code, the same code DriverChromeClient uses.
          activity.getPreferences(Context.MODE_PRIVATE)
              .edit().putBoolean(Manifest.permission.ACCESS_FINE_LOCATION, true).apply();
          activity.requestPermissions(
              new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
              },
              MainActivity.GEOLOCATION_PERMISSION_REQUEST_CODE);
        }
      }
      case 1 -> {
        String notifyPermission = Manifest.permission.POST_NOTIFICATIONS;
        // Below API 33, or after a permanent denial, the app's notification settings open instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && !activity.isPermissionPermanentlyDenied(notifyPermission)) {
          activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean(notifyPermission, true).apply();
          activity.requestPermissions(
              new String[] {notifyPermission}, MainActivity.NOTIFICATION_PERMISSION_REQUEST_CODE);
        } else {
          activity.startActivity(
              new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                  .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
        }
      }
      case 2 -> activity.permissionDialog.dismiss();
      default -> {
        // Clears the error flag before reloading, so DriverWebViewClient shows progress and the
        // page again.
        activity.errorShown = false;
        activity.errorPanel.setVisibility(View.GONE);
        activity.progressBar.setVisibility(View.VISIBLE);
        activity.webView.loadUrl("https://rides.example/driver/");
      }
    }
  }
}
