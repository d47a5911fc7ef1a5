/*
 * Answers a page's camera or microphone request on the UI thread. It is refused at once when its
 * resources do not map to permissions, when the WebView is not on a driver URL, or when its origin
 * is not the portal root; it is granted at once when every mapped permission is held. Otherwise it
 * waits in the activity's pendingPermissionRequest, replacing and denying an older one, while the
 * missing permissions are requested with the media capture request code, which
 * onRequestPermissionsResult answers.
 */
package tasks;

import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import app.driver.ui.DriverChromeClient;
import app.util.AppUtils;

import com.lanrovik.driver.MainActivity;

import java.util.ArrayList;

public final class PermissionRequestTask implements Runnable {
  public final DriverChromeClient chromeClient;
  public final PermissionRequest request;
  public final int code;

  public PermissionRequestTask(DriverChromeClient chromeClient, PermissionRequest request, int code) {
    this.chromeClient = chromeClient;
    this.request = request;
    this.code = code;
  }

  @Override
  public void run() {
    final MainActivity activity = chromeClient.activity;
    final String[] required = MainActivity.mapWebPermissions(request.getResources());
    if (required == null
        || !AppUtils.isDriverUrl(activity.webView.getUrl())
        || !AppUtils.isRootUrl(request.getOrigin().toString())) {
      request.deny();
      return;
    }
    final ArrayList<String> missing = new ArrayList<>();
    for (String permission : required) {
      if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        missing.add(permission);
      }
    }
    if (missing.isEmpty()) {
      request.grant(request.getResources());
      return;
    }
    if (activity.pendingPermissionRequest != null) {
      activity.pendingPermissionRequest.deny();
    }
    activity.pendingPermissionRequest = request;
    activity.requestPermissions(
        missing.toArray(new String[0]), MainActivity.MEDIA_CAPTURE_PERMISSION_REQUEST_CODE);
  }
}
