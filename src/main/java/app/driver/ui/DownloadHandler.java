/*
 * Refuses every download the web view starts. Whatever the URL, type or size, it only shows a long
 * download_unsupported toast and starts nothing.
 */
package app.driver.ui;

import android.webkit.DownloadListener;
import android.widget.Toast;

import com.lanrovik.driver.MainActivity;
import com.lanrovik.driver.R;

public final class DownloadHandler implements DownloadListener {
  public final MainActivity activity;

  public DownloadHandler(final MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onDownloadStart(String url, String userAgent, String contentDisposition,
      String mimeType, long contentLength) {
    Toast.makeText(activity, R.string.download_unsupported, Toast.LENGTH_LONG).show();
  }
}
