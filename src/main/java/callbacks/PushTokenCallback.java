/*
 * Hands a fetched push token to the page that asked for it. Nothing happens unless the WebView is
 * still on the URL captured before the fetch and that URL is a driver page. The page then POSTs the
 * token, form-encoded, to /driver/push-token.php on its own origin with its cookies; on an ok
 * answer it marks booking alerts as registered and redraws the permission links.
 */
package callbacks;

import android.webkit.WebView;

import app.util.AppUtils;

import com.lanrovik.driver.MainActivity;

import org.json.JSONObject;

import tasks.SuccessCallback;

public final class PushTokenCallback implements SuccessCallback {
  public final MainActivity activity;
  public final String url;
  public final WebView target;
  public final int code;

  public PushTokenCallback(MainActivity activity, String url, WebView target, int code) {
    this.activity = activity;
    this.url = url;
    this.target = target;
    this.code = code;
  }

  @Override
  public void onSuccess(Object token) {
    if (!AppUtils.isDriverUrl(url) || !url.equals(target.getUrl())) {
      return;
    }
    // The token enters the script as a quoted string literal, never spliced in raw.
    target.evaluateJavascript("(token => {\n"
        + "  if (window !== window.top || !location.pathname.startsWith('/driver/')) return;\n"
        + "  fetch('/driver/push-token.php', {\n"
        + "    method: 'POST',\n"
        + "    credentials: 'same-origin',\n"
        + "    body: new URLSearchParams({token})\n"
        + "  }).then(response => {\n"
        + "    if (!response.ok) return;\n"
        + "    window.urideBookingRegistered = true;\n"
        + "    if (window.uridePermissionLinks) window.uridePermissionLinks();\n"
        + "  }).catch(() => {});\n"
        + "})(" + JSONObject.quote(String.valueOf(token)) + ");", null);
  }
}
