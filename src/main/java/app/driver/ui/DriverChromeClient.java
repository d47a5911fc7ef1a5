/*
 * Answers the web view's browser-level requests: geolocation prompts, file uploads, page
 * permission requests and load progress. Pending requests are held in activity fields
 * (geolocationCallback with geolocationOrigin, filePathCallback and pendingPermissionRequest),
 * which the dialogs and listeners in this package later answer or clear.
 */
package app.driver.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.util.AppUtils;

import com.lanrovik.driver.MainActivity;

import java.util.LinkedHashSet;
import java.util.Locale;

import tasks.PermissionRequestTask;

public final class DriverChromeClient extends WebChromeClient {
  public final MainActivity activity;

  public DriverChromeClient(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onGeolocationPermissionsShowPrompt(
      String origin, GeolocationPermissions.Callback callback) {
    // Location is refused outright for any origin other than the root, or while the current page
    // is not a driver page. The false third argument keeps the WebView from retaining the answer.
    if (!AppUtils.isRootUrl(origin) || !AppUtils.isDriverUrl(activity.webView.getUrl())) {
      callback.invoke(origin, false, false);
    } else if (activity.hasCoarseLocation()) {
      callback.invoke(origin, true, false);
    } else if (activity.geolocationCallback != null) {
      // Only one prompt can wait at a time, so a second one arriving while the first is pending is
      // denied.
      callback.invoke(origin, false, false);
    } else {
      // The held callback is answered later, for example by PermissionsDismissListener when the
      // permissions dialog closes. While that dialog is open, no system request is made here.
      activity.geolocationCallback = callback;
      activity.geolocationOrigin = origin;
      if (activity.permissionDialog == null) {
        activity.requestPermissions(
            new String[] {
              Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
            },
            MainActivity.GEOLOCATION_PERMISSION_REQUEST_CODE);
      }
    }
  }

  @Override
  public void onGeolocationPermissionsHidePrompt() {
    activity.geolocationCallback = null;
    activity.geolocationOrigin = null;
  }

  @Override
  public boolean onShowFileChooser(
      WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
    if (!AppUtils.isDriverUrl(webView.getUrl())) {
      // Answering null and returning true marks the chooser as handled, so a foreign page gets no
      // upload.
      filePathCallback.onReceiveValue(null);
      return true;
    }
    if (activity.filePathCallback != null) {
      // An earlier chooser that is still pending gets null first, so that page is never left
      // waiting on a callback about to be dropped.
      activity.filePathCallback.onReceiveValue(null);
    }
    activity.filePathCallback = filePathCallback;
    var acceptedTypes = new LinkedHashSet<String>();
    var requestedTypes = fileChooserParams.getAcceptTypes();
    if (requestedTypes != null) {
      for (var requestedType : requestedTypes) {
        if (requestedType == null) {
          continue;
        }
        // Map file extensions to MIME types; anything that is not a valid MIME type becomes */*.
        for (var type : requestedType.split(",")) {
          type = type.trim().toLowerCase(Locale.ROOT);
          switch (type) {
            case "":
              continue;
            case ".pdf":
              type = "application/pdf";
              break;
            case ".jpg", ".jpeg":
              type = "image/jpeg";
              break;
            case ".png":
              type = "image/png";
              break;
            case ".gif":
              type = "image/gif";
              break;
            case ".webp":
              type = "image/webp";
              break;
            case ".heic":
              type = "image/heic";
              break;
            case ".heif":
              type = "image/heif";
              break;
            default:
              if (!type.matches("[a-z0-9!#$&^_.+*-]+/[a-z0-9!#$&^_.+*-]+")) {
                type = "*/*";
              }
              break;
          }
          acceptedTypes.add(type);
        }
      }
    }
    // An empty or missing accept list means any file.
    if (acceptedTypes.isEmpty()) {
      acceptedTypes.add("*/*");
    }
    var mimeTypes = acceptedTypes.toArray(new String[0]);
    var multiple = fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
    var media = false;
    var nonMedia = false;
    for (var mimeType : mimeTypes) {
      media |= mimeType.startsWith("image/") || mimeType.equals("*/*");
      nonMedia |= !mimeType.startsWith("image/");
    }
    if (media && nonMedia) {
      new AlertDialog.Builder(activity)
          .setTitle("Upload from")
          .setItems(
              new String[] {"Photos / Gallery", "Files / PDF"},
              new FileChooserClickListener(this, filePathCallback, multiple, mimeTypes))
          .setOnCancelListener(new FileChooserCancelListener(this, filePathCallback))
          .show();
    } else if (media) {
      MainActivity.requestMediaAccess(activity, multiple);
    } else {
      MainActivity.openFilePicker(activity, mimeTypes, multiple);
    }
    return true;
  }

  @Override
  public void onPermissionRequest(PermissionRequest request) {
    // The request is handled by a task posted to the UI thread.
    activity.runOnUiThread(new PermissionRequestTask(this, request, 6));
  }

  @Override
  public void onPermissionRequestCanceled(PermissionRequest request) {
    // Only the request still pending is cleared; a cancel for an older one is ignored.
    if (activity.pendingPermissionRequest == request) {
      activity.pendingPermissionRequest = null;
    }
  }

  @Override
  public void onProgressChanged(WebView webView, int newProgress) {
    activity.progressBar.setProgress(newProgress);
  }
}
