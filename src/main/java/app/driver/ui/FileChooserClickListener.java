/*
 * Handles a choice in the "Upload from" dialog that DriverChromeClient shows when accepted types
 * mix images with other files. It acts only if the activity still holds the same file callback, so
 * a dialog left from a replaced request does nothing. Item 0 asks for media access, and the other
 * item opens the file picker with the accepted MIME types.
 */
package app.driver.ui;

import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.lanrovik.driver.MainActivity;

public final class FileChooserClickListener implements DialogInterface.OnClickListener {
  public final String[] acceptTypes;
  public final ValueCallback<Uri[]> callback;
  public final boolean multiple;
  public final DriverChromeClient chromeClient;

  public FileChooserClickListener(
      final DriverChromeClient chromeClient,
      final ValueCallback<Uri[]> callback,
      final boolean multiple,
      final String[] acceptTypes) {
    this.chromeClient = chromeClient;
    this.callback = callback;
    this.multiple = multiple;
    this.acceptTypes = acceptTypes;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    MainActivity activity = chromeClient.activity;
    if (activity.filePathCallback != callback) {
      return;
    }
    if (which == 0) {
      MainActivity.requestMediaAccess(activity, multiple);
    } else {
      MainActivity.openFilePicker(activity, acceptTypes, multiple);
    }
  }
}
