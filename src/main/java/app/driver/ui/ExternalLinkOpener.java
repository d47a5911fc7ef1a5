/*
 * Handles the positive button of the external-link confirmation built in DriverWebViewClient. It
 * opens the stored URL in the dialer for tel, with a send intent for mailto, and with a view
 * intent otherwise.
 */
package app.driver.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.lanrovik.driver.MainActivity;
import com.lanrovik.driver.R;

public final class ExternalLinkOpener implements DialogInterface.OnClickListener {
  public final String url;
  public final MainActivity activity;

  public ExternalLinkOpener(final MainActivity activity, final String url) {
    this.activity = activity;
    this.url = url;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    Uri uri = Uri.parse(url);
    // Phone and mail links go to the dialer or mail app, everything else is viewed.
    Intent intent = new Intent("tel".equalsIgnoreCase(uri.getScheme()) ? Intent.ACTION_DIAL
        : "mailto".equalsIgnoreCase(uri.getScheme()) ? Intent.ACTION_SENDTO
        : Intent.ACTION_VIEW, uri);
    // If no app can take the intent, a short link_open_failed toast replaces the exception, so the
    // tap never crashes the activity.
    try {
      activity.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(activity, R.string.link_open_failed, Toast.LENGTH_SHORT).show();
    }
  }
}
