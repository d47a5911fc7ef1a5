/*
 * Keeps the web view on driver pages and ties page loading to the activity's progress bar,
 * visibility and error state. Progress and visibility change only while errorShown is false, and
 * main-frame failures route to MainActivity.showErrorMessage. After a driver page finishes, it
 * injects a script that drives the page's permission gate and links, then registers push tokens.
 * Navigation is filtered: driver URLs load in place, permission links open the native dialog,
 * outside links need a tap and a confirmation, and everything else is blocked.
 */
package app.driver.ui;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.util.AppUtils;

import com.lanrovik.driver.MainActivity;
import com.lanrovik.driver.R;

import java.net.URI;

public final class DriverWebViewClient extends WebViewClient {
  public final MainActivity activity;

  public DriverWebViewClient(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    // A page outside the driver area is halted as soon as it starts and replaced by the
    // unsafe_page_message error.
    if (!AppUtils.isDriverUrl(url)) {
      view.stopLoading();
      MainActivity.showErrorMessage(activity, R.string.unsafe_page_message);
    } else if (!activity.errorShown) {
      activity.progressBar.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onPageCommitVisible(WebView view, String url) {
    // The web view becomes visible only once a driver page's content is committed, and never while
    // an error is shown.
    if (!activity.errorShown && AppUtils.isDriverUrl(url)) {
      view.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    // The progress bar is hidden on every finish, including failed or foreign pages.
    activity.progressBar.setVisibility(View.GONE);
    // The comparison with view.getUrl() skips finish events whose URL is no longer the view's
    // current one.
    if (!activity.errorShown && AppUtils.isDriverUrl(url) && url.equals(view.getUrl())) {
      // Alerts count as ready only when coarse location is granted, location services are on and
      // areBookingAlertsReady agrees. The same value feeds both the document-start script and the
      // injected script.
      boolean alertsReady = activity.hasCoarseLocation() && activity.isLocationEnabled() && activity.areBookingAlertsReady();
      activity.updateDocumentStartScript(alertsReady);
      view.evaluateJavascript(
          "(allowed => {\n"
              + "  if (window !== window.top || !location.pathname.startsWith('/driver/')) return;\n"
              + "  if (window.uridePermissionLinks) {\n"
              + "    window.uridePermissionLinks(allowed);\n"
              + "    return;\n"
              + "  }\n"
              + "  const route = '/driver/app-permissions';\n"
              + "  const pending = 'Booking alerts aren\u2019t active yet.';\n"
              + "  function link(container) {\n"
              + "    if (container.querySelector('[data-uride-permissions]')) return;\n"
              + "    const button = document.createElement('a');\n"
              + "    button.href = route;\n"
              + "    button.dataset.uridePermissions = '';\n"
              + "    button.className = 'btn small';\n"
              + "    button.textContent = 'Open app permissions';\n"
              + "    container.append(button);\n"
              + "  }\n"
              + "  function update() {\n"
              + "    if (!document.body) return;\n"
              + "    const gate = document.querySelector('.d-gate');\n"
              + "    if (gate && allowed) {\n"
              + "      if (!gate.hidden) gate.hidden = true;\n"
              + "      if (document.body.classList.contains('d-modal-open') && !document.querySelector('.d-modal:not([hidden])')) {\n"
              + "        document.body.classList.remove('d-modal-open');\n"
              + "      }\n"
              + "    } else if (gate && gate.hidden) {\n"
              + "      gate.hidden = false;\n"
              + "      document.body.classList.add('d-modal-open');\n"
              + "    }\n"
              + "    document.querySelectorAll('[data-push-guide]').forEach(guide => {\n"
              + "      if (!guide.querySelector('a[href^=\"intent://\"]')) return;\n"
              + "      guide.replaceChildren();\n"
              + "      link(guide);\n"
              + "    });\n"
              + "    document.querySelectorAll('[data-push-card]').forEach(card => {\n"
              + "      const status = card.querySelector('[data-push-state]');\n"
              + "      if (status) {\n"
              + "        if (window.urideBookingRegistered) {\n"
              + "          status.hidden = true;\n"
              + "        } else {\n"
              + "          if (status.textContent !== pending) status.textContent = pending;\n"
              + "          status.hidden = false;\n"
              + "        }\n"
              + "      }\n"
              + "      link(card);\n"
              + "    });\n"
              + "    if (!gate || allowed) return;\n"
              + "    for (const kind of ['loc', 'push']) {\n"
              + "      const step = gate.querySelector('[data-g=\"' + kind + '\"]');\n"
              + "      if (!step || step.hidden || step.classList.contains('done')) continue;\n"
              + "      const help = step.querySelector('[data-g-help]');\n"
              + "      if (help && !help.querySelector('[data-uride-permissions]')) {\n"
              + "        help.replaceChildren();\n"
              + "        help.hidden = false;\n"
              + "        link(help);\n"
              + "      }\n"
              + "      if (kind === 'push') {\n"
              + "        const status = step.querySelector('[data-g-text]');\n"
              + "        if (status && status.textContent !== pending) status.textContent = pending;\n"
              + "      }\n"
              + "    }\n"
              + "  }\n"
              + "  const observer = new MutationObserver(refresh);\n"
              + "  function refresh() {\n"
              + "    // Observe portal changes, without scheduling a second pass for our own changes.\n"
              + "    observer.disconnect();\n"
              + "    try {\n"
              + "      update();\n"
              + "    } finally {\n"
              + "      observer.observe(document, {subtree: true, childList: true, attributes: true, attributeFilter: ['class']});\n"
              + "    }\n"
              + "  }\n"
              + "  window.uridePermissionLinks = value => { if (typeof value === \"boolean\") allowed = value; refresh(); };\n"
              + "  refresh();\n"
              + "})(\n" + alertsReady + ");", null);
      // Push-token registration happens only for a finished, error-free driver page, after the
      // injection.
      activity.registerPushTokens(view);
    }
  }

  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    if (request.isForMainFrame()) {
      MainActivity.showErrorMessage(activity, R.string.load_error_message);
    }
  }

  @Override
  public void onReceivedHttpError(
      WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
    // Only main-frame server errors count. A 404 page stays on screen, while a 500 or 503 shows
    // load_error_message.
    if (request.isForMainFrame() && errorResponse.getStatusCode() >= 500) {
      MainActivity.showErrorMessage(activity, R.string.load_error_message);
    }
  }

  @Override
  public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    // Every certificate problem cancels the load; no path proceeds past an SSL error.
    handler.cancel();
    MainActivity.showErrorMessage(activity, R.string.unsafe_page_message);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    // Subframe navigations are not intercepted and load as the WebView decides.
    if (!request.isForMainFrame()) {
      return false;
    }
    var url = request.getUrl().toString();
    var requestUri = request.getUrl();
    var fragment = requestUri.getFragment();
    // The permissions route and the page's Chrome intent links both open the in-app permissions dialog.
    if ("https://rides.example/driver/app-permissions".equals(url)
        || ("intent".equals(requestUri.getScheme())
            && "rides.example".equals(requestUri.getHost())
            && requestUri.getPath() != null
            && requestUri.getPath().startsWith("/driver/")
            && fragment != null
            && fragment.contains(";package=com.android.chrome;"))) {
      // Both kinds of permission link are always consumed. The native dialog opens only for a user
      // tap made while the current page is itself a driver page.
      if (request.hasGesture() && AppUtils.isDriverUrl(view.getUrl())) {
        activity.showPermissionsDialog();
      }
      return true;
    }
    if (AppUtils.isDriverUrl(url)) {
      return false;
    }
    // Without a user gesture, every non-driver navigation falls through to the blocked toast.
    if (request.hasGesture()) {
      boolean external;
      try {
        var uri = new URI(url);
        var scheme = uri.getScheme();
        external = "https".equalsIgnoreCase(scheme)
            ? uri.getHost() != null
                && uri.getRawUserInfo() == null
                && !AppUtils.isSecureAppUri(uri)
            : "mailto".equalsIgnoreCase(scheme) || "tel".equalsIgnoreCase(scheme);
      } catch (Exception e) {
        external = false;
      }
      if (external) {
        new AlertDialog.Builder(activity)
            .setTitle(R.string.external_link_title)
            .setMessage(R.string.external_link_message)
            .setNegativeButton(R.string.personal_information_dismiss, null)
            .setPositiveButton(R.string.external_link_open, new ExternalLinkOpener(activity, url))
            .show();
        return true;
      }
    }
    // Returning true cancels the navigation, so the page stays where it was.
    Toast.makeText(activity, R.string.blocked_navigation, Toast.LENGTH_SHORT).show();
    return true;
  }
}
