/*
 * Cancels the pending file chooser when the "Upload from" dialog is dismissed without a choice. It
 * does so only if its callback is still the activity's current one, so a newer request's callback
 * is left alone.
 */
package app.driver.ui;

import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.lanrovik.driver.MainActivity;

public final class FileChooserCancelListener implements DialogInterface.OnCancelListener {
  public final ValueCallback<Uri[]> callback;
  public final DriverChromeClient chromeClient;

  public FileChooserCancelListener(final DriverChromeClient chromeClient, final ValueCallback<Uri[]> callback) {
    this.chromeClient = chromeClient;
    this.callback = callback;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    MainActivity activity = chromeClient.activity;
    if (activity.filePathCallback == callback) {
      activity.cancelFilePicker();
    }
  }
}
