/*
 * Hosts the driver web portal in a full-screen WebView, with a thin progress bar and an error
 * panel. It connects the page to Android permissions, file and image pickers, booking
 * notifications and push tokens. onCreate builds the views and sets up the WebView, then does one
 * of three things: loads a booking alert from the launch intent, restores saved WebView state, or
 * loads the portal start page. Whenever location or notification readiness may have changed, such
 * as on resume or after a permission result, the same readiness script is run again in the page
 * and registered again for document start, so the page's permission gate and push cards stay
 * current. Pending web callbacks for file choosing, media capture and geolocation are kept in
 * fields, and each is taken and cleared before it is answered in its result handler or refused in
 * onDestroy.
 */
package com.lanrovik.driver;

import tasks.ListenerEntry;
import tasks.ListenerExecutors;
import tasks.TaskImpl;
import tasks.TaskOnStopCallback;
import tasks.TaskSource;

import registry.AppRegistry;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import app.driver.ui.BackCallback;
import app.driver.ui.BackInvokeRegistrar;
import app.driver.ui.ClickAction;
import app.driver.ui.DownloadHandler;
import app.driver.ui.DriverChromeClient;
import app.driver.ui.DriverWebViewClient;
import app.driver.ui.InsetsListener;
import app.driver.ui.PermissionsDismissListener;
import app.driver.ui.WindowInsetsHelper;

import app.util.AppUtils;

import callbacks.ActivityCallback;
import callbacks.PushTokenCallback;

import scripts.ScriptHandle;

import messaging.MessagingRunnable;

import lifecycle.LifecycleFragment;

import text.TextViewHelper;

import webkit.WebViewFeatures;
import webkit.WebViewGlue;

import org.chromium.support_lib_boundary.ScriptHandlerBoundaryInterface;

/**
 * Fields are public, and several static helpers take the activity as their first argument, so
 * state such as the pending callbacks and the views is shared with code outside these instance
 * methods.
 */
public final class MainActivity extends Activity {
    public static final int DEFAULT_VALUE = 0;
    /**
     * Request codes send each permission or activity result back to its branch below; code 10 is
     * shared by the document picker, the photo picker and the GET_CONTENT fallback, so
     * onActivityResult handles all three the same way.
     */
    public static final int MEDIA_CAPTURE_PERMISSION_REQUEST_CODE = 11;
    public static final int GEOLOCATION_PERMISSION_REQUEST_CODE = 12;
    public static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 13;
    private static final int IMAGE_PERMISSION_REQUEST_CODE = 14;
    private static final int FILE_CHOOSER_REQUEST_CODE = 10;
    /**
     * The introduced flag is read from the activity's private preferences to decide whether the
     * permissions sheet opens at launch; the open flag lives in the saved-state bundle and reopens
     * the sheet after recreation.
     */
    private static final String PERMISSIONS_INTRODUCED_KEY = "permissionsIntroduced";
    private static final String PERMISSIONS_OPEN_STATE_KEY = "permissionsOpen";
    /**
     * Long extra holding a booking id; handleBookingIntent treats zero, a negative value or a
     * missing extra as no booking.
     */
    public static final String EXTRA_BOOKING_ID = "com.lanrovik.driver.BOOKING_ID";

    public WebView webView;
    public ProgressBar progressBar;
    public LinearLayout errorPanel;
    public TextView errorText;
    /**
     * Pending answer to the page's file chooser; every consumer copies it and nulls the field
     * before answering, so each chooser gets exactly one answer, and null means nothing was
     * chosen.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Boxed so that null means no image-permission request is in flight; it is set just before
     * image permissions are requested and read back once in onRequestPermissionsResult.
     */
    public Boolean pendingMultiple;
    /**
     * Camera or microphone request from the page, waiting for the runtime permission result;
     * onDestroy denies it if it is still pending.
     */
    public PermissionRequest pendingPermissionRequest;
    /**
     * Handle to the script registered for document start; it is removed before a replacement is
     * added and again in onDestroy.
     */
    public ScriptHandle documentStartScript;

    /**
     * True while the error panel replaces the page; back navigation and booking loads reset it to
     * false.
     */
    public boolean errorShown;
    /**
     * Readiness value built into the current document-start script, compared in
     * updateDocumentStartScript to skip registering the same script again.
     */
    public boolean scriptAllowed;
    /**
     * Non-null while the permissions sheet exists; refreshPermissionUi returns at once without it,
     * and onSaveInstanceState stores whether it is set.
     */
    public Dialog permissionDialog;
    /**
     * Status texts and buttons inside the permissions sheet; they are recreated each time the
     * sheet is built and rewritten by refreshPermissionUi.
     */
    public TextView locationStatusText;
    public TextView notificationStatusText;
    public Button locationButton;
    public Button notificationButton;
    /**
     * A geolocation prompt from the page, paired with its origin and held until a location
     * permission outcome; invokeGeolocationCallback answers it and clears both fields.
     */
    public GeolocationPermissions.Callback geolocationCallback;
    public String geolocationOrigin;
    /**
     * Registered with the back-invoked dispatcher on API 33 and up, and kept so onDestroy can
     * unregister the same instance.
     */
    public BackCallback backCallback;
    /**
     * On API 30 and up, pads the content by the system bar, cutout and keyboard insets, then
     * passes the same type mask to WindowInsetsHelper.withInsets on a builder copied from the
     * insets and returns the result. For example, a 24px status bar and a 48px navigation bar give
     * top padding 24 and bottom padding 48. On older versions it clears the padding and returns
     * insets with system window and stable insets consumed, and display cutout insets too from API
     * 28.
     */
    public static WindowInsets applyInsets(View content, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= 30) {
            final Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            content.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            final int consumed = WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime();
            return WindowInsetsHelper.withInsets(
                    new WindowInsets.Builder(insets), consumed).build();
        }
        content.setPadding(0, 0, 0, 0);
        final WindowInsets systemWindowConsumed =
                insets.consumeSystemWindowInsets().consumeStableInsets();
        return Build.VERSION.SDK_INT >= 28
                ? systemWindowConsumed.consumeDisplayCutout() : systemWindowConsumed;
    }
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BookingMessagingService.initialize(this);
        // On API 30 and up the window is told not to fit system windows itself, so the padding
        // comes from the insets listener set on the root below.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsHelper.disableFitSystemWindows(getWindow());
        }

        // The root stacks three layers: the full-size WebView, a 3dp progress bar pinned to the
        // top, and the full-size error panel, which starts hidden.
        final FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(getColor(R.color.driver_background));
        webView = new WebView(this);
        webView.setBackgroundColor(getColor(R.color.driver_background));
        root.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The horizontal style gives a thin bar across the top; booking loads show it, and
        // showErrorMessage hides it.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgressTintList(
                ColorStateList.valueOf(Color.parseColor("#166246")));
        progressBar.setContentDescription(getString(R.string.loading_progress));
        root.addView(progressBar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dp(3), Gravity.TOP));

        // When shown, the error panel covers the whole root with centered text and a retry button
        // that goes through ClickAction.
        errorPanel = new LinearLayout(this);
        errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setGravity(Gravity.CENTER);
        errorPanel.setPadding(dp(24), dp(24), dp(24), dp(24));
        errorPanel.setBackgroundColor(getColor(R.color.driver_background));
        errorText = new TextView(this);
        errorText.setTextColor(getColor(R.color.driver_dark_text));
        errorText.setTextSize(16);
        errorText.setGravity(Gravity.CENTER);
        errorPanel.addView(errorText);
        final Button retryButton = new Button(this);
        retryButton.setText(R.string.retry);
        retryButton.setOnClickListener(new ClickAction(this, 3));
        errorPanel.addView(retryButton);
        root.addView(errorPanel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        errorPanel.setVisibility(View.GONE);
        setContentView(root);
        // Insets are requested after the root becomes the content view, so the listener receives
        // the current values once the root is attached.
        root.setOnApplyWindowInsetsListener(new InsetsListener());
        root.requestApplyInsets();

        final WebSettings settings = webView.getSettings();
        // The portal needs JavaScript and DOM storage; file and content URL access, mixed content,
        // extra windows and script-opened windows are all turned off, and Safe Browsing is turned
        // on.
        settings.setJavaScriptEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setDomStorageEnabled(true);
        settings.setDisabledActionModeMenuItems(WebSettings.MENU_ITEM_WEB_SEARCH | WebSettings.MENU_ITEM_PROCESS_TEXT);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // Cookies are accepted for the portal session, but third-party cookies are refused for
        // this WebView; onPause flushes the cookie store to disk.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        WebView.setWebContentsDebuggingEnabled(false);
        // Each of the download, navigation and chrome helpers is given this activity and works
        // through its public fields.
        webView.setDownloadListener(new DownloadHandler(this));
        webView.setWebViewClient(new DriverWebViewClient(this));
        webView.setWebChromeClient(new DriverChromeClient(this));

        // On API 33 and up, back is routed through a callback registered with the dispatcher;
        // older versions reach onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            final BackCallback callback = new BackCallback(new ActivityCallback(2, this));
            BackInvokeRegistrar.register(getOnBackInvokedDispatcher(), callback);
            backCallback = callback;
        }

        // The script is registered before the first load so the first document already gets the
        // current readiness. Ready means three things: coarse location is granted, device location
        // is on, and booking notifications are allowed.
        updateDocumentStartScript(
                hasCoarseLocation() && isLocationEnabled() && areBookingAlertsReady());
        // A booking intent takes priority. Otherwise saved WebView state is restored, and the
        // start page is loaded when there is no saved state, when restoreState returns null, or
        // when the restored URL fails isDriverUrl.
        if (!handleBookingIntent(getIntent())) if (savedInstanceState == null
                || webView.restoreState(savedInstanceState) == null
                || !AppUtils.isDriverUrl(webView.getUrl())) {
            webView.loadUrl("https://rides.example/driver/");
        }

        // The sheet reopens if it was open before recreation, and otherwise opens on every launch
        // until the introduced preference becomes true; this class only reads that flag.
        if (savedInstanceState != null && savedInstanceState.getBoolean(
                PERMISSIONS_OPEN_STATE_KEY)) showPermissionsDialog();
        else if (!getPreferences(Context.MODE_PRIVATE).getBoolean(
                PERMISSIONS_INTRODUCED_KEY, false)) showPermissionsDialog();
    }
    @Override
    public final void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest intent; handleBookingIntent removes the
        // booking extra after loading it.
        setIntent(intent);
        handleBookingIntent(intent);
    }
    @Override
    public final void onResume() {
        super.onResume();
        // The foreground flag is a static field on the messaging service; it is set here and
        // cleared in onPause.
        BookingMessagingService.inForeground = true;
        if (webView != null) {
            webView.onResume();
            // Readiness is pushed into the page only while it shows a driver URL, because
            // permissions and the location switch may have changed in system settings while the
            // activity was paused.
            if (AppUtils.isDriverUrl(webView.getUrl())) {
                final boolean ready = hasCoarseLocation() && isLocationEnabled()
                        && areBookingAlertsReady();
                updateDocumentStartScript(ready);
                // Runs the same script as updateDocumentStartScript, with the readiness boolean
                // appended as a literal, so the call ends as (...)(true); or (...)(false);. If the
                // page already installed it, the exposed uridePermissionLinks function only stores
                // the new value and redraws.
                webView.evaluateJavascript("""
                        (allowed => {
                          if (window !== window.top || !location.pathname.startsWith('/driver/')) return;
                          if (window.uridePermissionLinks) {
                            window.uridePermissionLinks(allowed);
                            return;
                          }
                          const route = '/driver/app-permissions';
                          const pending = 'Booking alerts aren’t active yet.';
                          function link(container) {
                            if (container.querySelector('[data-uride-permissions]')) return;
                            const button = document.createElement('a');
                            button.href = route;
                            button.dataset.uridePermissions = '';
                            button.className = 'btn small';
                            button.textContent = 'Open app permissions';
                            container.append(button);
                          }
                          function update() {
                            if (!document.body) return;
                            const gate = document.querySelector('.d-gate');
                            if (gate && allowed) {
                              if (!gate.hidden) gate.hidden = true;
                              if (document.body.classList.contains('d-modal-open') && !document.querySelector('.d-modal:not([hidden])')) {
                                document.body.classList.remove('d-modal-open');
                              }
                            } else if (gate && gate.hidden) {
                              gate.hidden = false;
                              document.body.classList.add('d-modal-open');
                            }
                            document.querySelectorAll('[data-push-guide]').forEach(guide => {
                              if (!guide.querySelector('a[href^="intent://"]')) return;
                              guide.replaceChildren();
                              link(guide);
                            });
                            document.querySelectorAll('[data-push-card]').forEach(card => {
                              const status = card.querySelector('[data-push-state]');
                              if (status) {
                                if (window.urideBookingRegistered) {
                                  status.hidden = true;
                                } else {
                                  if (status.textContent !== pending) status.textContent = pending;
                                  status.hidden = false;
                                }
                              }
                              link(card);
                            });
                            if (!gate || allowed) return;
                            for (const kind of ['loc', 'push']) {
                              const step = gate.querySelector('[data-g="' + kind + '"]');
                              if (!step || step.hidden || step.classList.contains('done')) continue;
                              const help = step.querySelector('[data-g-help]');
                              if (help && !help.querySelector('[data-uride-permissions]')) {
                                help.replaceChildren();
                                help.hidden = false;
                                link(help);
                              }
                              if (kind === 'push') {
                                const status = step.querySelector('[data-g-text]');
                                if (status && status.textContent !== pending) status.textContent = pending;
                              }
                            }
                          }
                          const observer = new MutationObserver(refresh);
                          function refresh() {
                            // Observe portal changes, without scheduling a second pass for our own changes.
                            observer.disconnect();
                            try {
                              update();
                            } finally {
                              observer.observe(document, {subtree: true, childList: true, attributes: true, attributeFilter: ['class']});
                            }
                          }
                          window.uridePermissionLinks = value => { if (typeof value === "boolean") allowed = value; refresh(); };
                          refresh();
                        })(
                        """ + ready + ");", null);
                // Tokens are registered again on every resume while the page is on a driver URL;
                // registerPushTokens itself exits when alerts are not ready.
                registerPushTokens(webView);
            }
        }
        // A geolocation prompt still waiting, for example after location was granted in settings,
        // is answered here; if coarse location is still missing it stays pending until a
        // permission result or onDestroy.
        if (hasCoarseLocation()) invokeGeolocationCallback(true);
        refreshPermissionUi();
    }
    @Override
    public final void onPause() {
        // The foreground flag is cleared before the WebView pauses, and cookies are flushed so the
        // session survives if the process is killed.
        BookingMessagingService.inForeground = false;
        if (webView != null) {
            CookieManager.getInstance().flush();
            webView.onPause();
        }
        super.onPause();
    }
    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        // WebView history goes into the bundle for onCreate to restore; the sheet is saved only as
        // a boolean and rebuilt from scratch.
        webView.saveState(outState);
        outState.putBoolean(PERMISSIONS_OPEN_STATE_KEY, permissionDialog != null);
        super.onSaveInstanceState(outState);
    }
    @Override
    public final void onDestroy() {
        // The dismiss listener is removed first, so dismissing the sheet during teardown does not
        // run PermissionsDismissListener.
        if (permissionDialog != null) {
            permissionDialog.setOnDismissListener(null);
            permissionDialog.dismiss();
            permissionDialog = null;
        }
        // Every pending web callback gets a final answer, so no page request is left unanswered:
        // null files, a denied media request, and refused geolocation.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
        if (pendingPermissionRequest != null) {
            pendingPermissionRequest.deny();
            pendingPermissionRequest = null;
        }
        // This runs before the WebView is destroyed, because invokeGeolocationCallback reads the
        // WebView's URL.
        invokeGeolocationCallback(false);
        if (Build.VERSION.SDK_INT >= 33 && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        }
        if (documentStartScript != null) ((ScriptHandlerBoundaryInterface) documentStartScript.delegate).remove();
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }
    /**
     * Back moves through WebView history and hides the error panel; the activity finishes only
     * when there is no history left.
     */
    @Override public final void onBackPressed() {
        if (webView.canGoBack()) {
            errorShown = false;
            errorPanel.setVisibility(View.GONE);
            webView.goBack();
        } else finish();
    }
    /**
     * Coarse location is the minimum the readiness check requires; fine location only changes the
     * status text in the sheet.
     */
    public final boolean hasCoarseLocation() {
        return checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * API 28 and up reads the device-wide location switch; earlier versions count location as
     * enabled when either the GPS or the network provider is on.
     */
    public final boolean isLocationEnabled() {
        final LocationManager locationManager = getSystemService(LocationManager.class);
        return Build.VERSION.SDK_INT >= 28
                ? locationManager.isLocationEnabled()
                : locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
    /**
     * Permanently denied means two things: a true flag is stored under the permission name in
     * private preferences, and the system no longer offers a rationale. With no stored flag the
     * result is always false.
     */
    public final boolean isPermissionPermanentlyDenied(final String permission) {
        return getPreferences(MODE_PRIVATE).getBoolean(permission, false)
                && !shouldShowRequestPermissionRationale(permission);
    }
    /**
     * Notifications must be enabled for the app, and the booking ring channel must not be blocked;
     * if that channel does not exist yet, it counts as ready.
     */
    public final boolean areBookingAlertsReady() {
        final NotificationManager manager = getSystemService(NotificationManager.class);
        final NotificationChannel channel = manager.getNotificationChannel(
                "booking_request_ring");
        return manager.areNotificationsEnabled()
                && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
    }
    /**
     * Returns false for a missing or non-positive id, so onCreate falls back to normal loading.
     * With id 42, the extra is removed, the error panel is hidden, the progress bar is shown, and
     * the booking alert page is loaded with query id=42.
     */
    public final boolean handleBookingIntent(final Intent intent) {
        final long bookingId = intent.getLongExtra(EXTRA_BOOKING_ID, 0);
        if (bookingId <= 0) return false;
        // Removing the extra means any later handling of this same Intent object finds no id and
        // loads nothing.
        intent.removeExtra(EXTRA_BOOKING_ID);
        final String url = "https://rides.example/driver/booking-alert.php?id=" + bookingId;
        errorShown = false;
        errorPanel.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
        return true;
    }
    public final void registerPushTokens(final WebView target) {
        // Nothing happens when booking alerts are off or no app instance is registered; the
        // registry values are copied under its lock and only checked for emptiness.
        if (!areBookingAlertsReady()) return;
        final ArrayList<Object> apps;
        synchronized (AppRegistry.LOCK) {
            apps = new ArrayList<>(AppRegistry.INSTANCES.values());
        }
        if (apps.isEmpty()) return;
        // The URL is captured now, before the asynchronous token fetch, and passed with the
        // WebView to the callback.
        final String origin = target.getUrl();
        final FirebaseMessaging messaging;
        synchronized (FirebaseMessaging.class) {
            messaging = FirebaseMessaging.getInstance(AppRegistry.getDefault());
        }
        // Fetches the token on the messaging executor.
        final TaskSource source = new TaskSource();
        // The runnable is submitted to the messaging executor and completes the source's task; the
        // listener is queued on that task afterwards.
        messaging.executor.execute(new MessagingRunnable(messaging, source, 4));
        final TaskImpl task = source.task;
        // Pairs the main-thread executor with a callback that holds this activity, the captured
        // URL and the target WebView.
        final ListenerEntry entry = new ListenerEntry(ListenerExecutors.MAIN_THREAD,
                new PushTokenCallback(this, origin, target, 2));
        task.dispatcher.execute(entry);

        // Ties the listener to this activity's lifecycle fragment.
        // A weak map keyed by activity caches the lifecycle fragment. When the cached reference is
        // missing or cleared, the fragment is looked up by tag, or added with
        // commitAllowingStateLoss so the add does not throw after state has been saved, and the
        // map is updated.
        final WeakReference<LifecycleFragment> reference = LifecycleFragment.FRAGMENTS.get(this);
        LifecycleFragment fragment;
        if (reference == null || (fragment = reference.get()) == null) {
            // A fragment under this tag that has another type is reported as an
            // IllegalStateException.
            try {
                fragment = (LifecycleFragment) getFragmentManager().findFragmentByTag("LifecycleFragmentImpl");
            } catch (final ClassCastException e) {
                throw new IllegalStateException("Fragment with tag LifecycleFragmentImpl is not a LifecycleFragmentImpl",
                        e);
            }
            // A fragment that is already being removed is replaced, not reused.
            if (fragment == null || fragment.isRemoving()) {
                fragment = new LifecycleFragment();
                getFragmentManager().beginTransaction().add(fragment, "LifecycleFragmentImpl")
                        .commitAllowingStateLoss();
            }
            LifecycleFragment.FRAGMENTS.put(this, new WeakReference<>(fragment));
        }
        TaskOnStopCallback stopCallback;
        // The stop callback is read from the fragment's callback map while holding the fragment's
        // lock; when none is stored, a new one is built with the fragment.
        synchronized (fragment) {
            stopCallback = fragment.callbacks.get("TaskOnStopCallback");
            if (stopCallback == null) {
                stopCallback = new TaskOnStopCallback(fragment);
            }
        }
        synchronized (stopCallback.listeners) {
            // The listener entry is held weakly, so this list alone does not keep it alive.
            stopCallback.listeners.add(new WeakReference<>(entry));
        }
        // Called last, after the listener and stop callback are in place, which covers a token
        // fetch that finished before the listener was queued.
        task.drainPending();
    }
    public static void openFilePicker(final MainActivity owner, final String[] acceptedTypes,
                                      final boolean multiple) {
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(acceptedTypes.length == 1 ? acceptedTypes[0] : "*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        if (acceptedTypes.length > 1) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptedTypes);
        }
        try {
            owner.startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
        } catch (final ActivityNotFoundException ignored) {
            owner.cancelFilePicker();
        }
    }
    /**
     * Maps each requested web resource to its Android permission, position by position. Any other
     * resource, or an empty request, returns null, and the caller then denies the whole request.
     * For example, [video, audio] gives [CAMERA, RECORD_AUDIO], and [video, midi] gives null.
     */
    public static String[] mapWebPermissions(final String[] resources) {
        if (resources.length == 0) return null;
        final String[] permissions = new String[resources.length];
        for (int index = 0; index < resources.length; index++) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resources[index])) {
                permissions[index] = Manifest.permission.CAMERA;
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resources[index])) {
                permissions[index] = Manifest.permission.RECORD_AUDIO;
            } else return null;
        }
        return permissions;
    }
    /**
     * Full image read access (READ_MEDIA_IMAGES from API 33, READ_EXTERNAL_STORAGE before) is
     * enough to open the picker at once, and so is selected-photos access on API 34 and up.
     * Otherwise the multiple flag is stored in pendingMultiple and the picker opens later from
     * onRequestPermissionsResult.
     */
    public static void requestMediaAccess(final MainActivity owner, final boolean multiple) {
        final boolean hasLegacyAccess = Build.VERSION.SDK_INT >= 33
                ? owner.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES)
                == PackageManager.PERMISSION_GRANTED
                : owner.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        final boolean hasSelectedAccess = Build.VERSION.SDK_INT >= 34
                && owner.checkSelfPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                == PackageManager.PERMISSION_GRANTED;
        if (hasLegacyAccess || hasSelectedAccess) {
            owner.launchImagePicker(multiple);
            return;
        }
        owner.pendingMultiple = multiple;
        // On API 34 and up, the full and selected-photos permissions are requested together;
        // earlier versions request a single permission that depends on the version.
        if (Build.VERSION.SDK_INT >= 34) {
            owner.requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED}, IMAGE_PERMISSION_REQUEST_CODE);
        } else owner.requestPermissions(new String[]{
                Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES
                        : Manifest.permission.READ_EXTERNAL_STORAGE}, IMAGE_PERMISSION_REQUEST_CODE);
    }
    public final void launchImagePicker(final boolean multiple) {
        // Tries the system photo picker first. On API 33 and up, multiple selection is capped at
        // the smaller of 20 and the platform limit; for example, a platform limit of 100 gives 20.
        // Below API 33, a multiple selection skips the photo picker and goes straight to
        // GET_CONTENT.
        final Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES)
                .setType("image/*");
        if (multiple && Build.VERSION.SDK_INT >= 33) {
            intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX,
                    Math.min(20, MediaStore.getPickImagesMaxLimit()));
        }
        if (!multiple || Build.VERSION.SDK_INT >= 33) {
            try {
                startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
                return;
            } catch (final ActivityNotFoundException ignored) {
                // Falls through to the GET_CONTENT picker below.
            }
        }
        // The GET_CONTENT fallback keeps the multiple flag; if no app handles it either, the web
        // callback is cancelled with null.
        final Intent fallback = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        try {
            startActivityForResult(fallback, FILE_CHOOSER_REQUEST_CODE);
        } catch (final ActivityNotFoundException ignored) {
            cancelFilePicker();
        }
    }
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode,
                                       final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The callback is cleared before answering, so a second result cannot answer it again. The
        // result is null when the picker is cancelled, when data is missing, or when the WebView
        // has left the driver portal. Only content URIs are kept; with clip data of 25 items, only
        // the first 20 are examined.
        if (requestCode == FILE_CHOOSER_REQUEST_CODE && filePathCallback != null) {
            final ValueCallback<Uri[]> callback = filePathCallback;
            filePathCallback = null;
            final ArrayList<Uri> selected = new ArrayList<>();
            if (resultCode == RESULT_OK && data != null
                    && AppUtils.isDriverUrl(webView.getUrl())) {
                if (data.getClipData() != null) {
                    for (int index = 0; index < Math.min(20,
                            data.getClipData().getItemCount()); index++) {
                        final Uri uri = data.getClipData().getItemAt(index).getUri();
                        if ("content".equals(uri.getScheme())) selected.add(uri);
                    }
                } else if (data.getData() != null
                        && "content".equals(data.getData().getScheme())) {
                    selected.add(data.getData());
                }
            }
            // An empty selection is sent as null, not as an empty array.
            callback.onReceiveValue(!selected.isEmpty() ? selected.toArray(new Uri[0]) : null);
        }
    }
    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                                 final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An image permission result reopens the picker with the stored flag whether or not
        // permission was granted, because the picker is launched either way. The return keeps
        // image results out of the branches below.
        if (requestCode == IMAGE_PERMISSION_REQUEST_CODE) {
            final Boolean multiple = pendingMultiple;
            pendingMultiple = null;
            // Nothing is launched if the callback was already answered; if the page has left the
            // driver portal, the chooser is cancelled with null.
            if (multiple != null && filePathCallback != null) {
                if (AppUtils.isDriverUrl(webView.getUrl())) launchImagePicker(multiple);
                else cancelFilePicker();
            }
            return;
        }
        // Location and notification results refresh the sheet, then register the script again, run
        // it in the page and register push tokens, the same steps as onResume.
        if (requestCode == GEOLOCATION_PERMISSION_REQUEST_CODE
                || requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            refreshPermissionUi();
            if (AppUtils.isDriverUrl(webView.getUrl())) {
                final boolean ready = hasCoarseLocation() && isLocationEnabled()
                        && areBookingAlertsReady();
                updateDocumentStartScript(ready);
                // Same injection as in onResume, carrying the readiness value just recomputed.
                webView.evaluateJavascript("""
                        (allowed => {
                          if (window !== window.top || !location.pathname.startsWith('/driver/')) return;
                          if (window.uridePermissionLinks) {
                            window.uridePermissionLinks(allowed);
                            return;
                          }
                          const route = '/driver/app-permissions';
                          const pending = 'Booking alerts aren’t active yet.';
                          function link(container) {
                            if (container.querySelector('[data-uride-permissions]')) return;
                            const button = document.createElement('a');
                            button.href = route;
                            button.dataset.uridePermissions = '';
                            button.className = 'btn small';
                            button.textContent = 'Open app permissions';
                            container.append(button);
                          }
                          function update() {
                            if (!document.body) return;
                            const gate = document.querySelector('.d-gate');
                            if (gate && allowed) {
                              if (!gate.hidden) gate.hidden = true;
                              if (document.body.classList.contains('d-modal-open') && !document.querySelector('.d-modal:not([hidden])')) {
                                document.body.classList.remove('d-modal-open');
                              }
                            } else if (gate && gate.hidden) {
                              gate.hidden = false;
                              document.body.classList.add('d-modal-open');
                            }
                            document.querySelectorAll('[data-push-guide]').forEach(guide => {
                              if (!guide.querySelector('a[href^="intent://"]')) return;
                              guide.replaceChildren();
                              link(guide);
                            });
                            document.querySelectorAll('[data-push-card]').forEach(card => {
                              const status = card.querySelector('[data-push-state]');
                              if (status) {
                                if (window.urideBookingRegistered) {
                                  status.hidden = true;
                                } else {
                                  if (status.textContent !== pending) status.textContent = pending;
                                  status.hidden = false;
                                }
                              }
                              link(card);
                            });
                            if (!gate || allowed) return;
                            for (const kind of ['loc', 'push']) {
                              const step = gate.querySelector('[data-g="' + kind + '"]');
                              if (!step || step.hidden || step.classList.contains('done')) continue;
                              const help = step.querySelector('[data-g-help]');
                              if (help && !help.querySelector('[data-uride-permissions]')) {
                                help.replaceChildren();
                                help.hidden = false;
                                link(help);
                              }
                              if (kind === 'push') {
                                const status = step.querySelector('[data-g-text]');
                                if (status && status.textContent !== pending) status.textContent = pending;
                              }
                            }
                          }
                          const observer = new MutationObserver(refresh);
                          function refresh() {
                            // Observe portal changes, without scheduling a second pass for our own changes.
                            observer.disconnect();
                            try {
                              update();
                            } finally {
                              observer.observe(document, {subtree: true, childList: true, attributes: true, attributeFilter: ['class']});
                            }
                          }
                          window.uridePermissionLinks = value => { if (typeof value === "boolean") allowed = value; refresh(); };
                          refresh();
                        })(
                        """ + ready + ");", null);
                registerPushTokens(webView);
            }
        }
        // Geolocation results answer the waiting prompt with the current coarse-location state;
        // media capture results check every mapped permission again, not only the grant array.
        if (requestCode == GEOLOCATION_PERMISSION_REQUEST_CODE) {
            invokeGeolocationCallback(hasCoarseLocation());
        } else if (requestCode == MEDIA_CAPTURE_PERMISSION_REQUEST_CODE
                && pendingPermissionRequest != null) {
            final PermissionRequest request = pendingPermissionRequest;
            pendingPermissionRequest = null;
            // Granted only if all four hold: every resource maps to a permission, the page is
            // still on a driver URL, the request origin passes isRootUrl, and every mapped
            // permission is now held. For example, [video, audio] with only CAMERA granted is
            // denied.
            final String[] required = mapWebPermissions(request.getResources());
            boolean granted = required != null
                    && AppUtils.isDriverUrl(webView.getUrl())
                    && AppUtils.isRootUrl(request.getOrigin().toString());
            // Skipped when mapping failed; granted is already false in that case.
            if (required != null) for (final String permission : required) {
                granted &= checkSelfPermission(permission)
                        == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) request.grant(request.getResources());
            else request.deny();
        }
    }

    /**
     * Takes and clears the pending callback and origin before invoking it, so each prompt is
     * answered once. A true argument still gives false unless the WebView is on a driver URL, and
     * the final false asks WebView not to remember the decision.
     */
    public final void invokeGeolocationCallback(final boolean scopedAllowed) {
        final GeolocationPermissions.Callback callback = geolocationCallback;
        if (callback == null) return;
        final String origin = geolocationOrigin;
        geolocationCallback = null;
        geolocationOrigin = null;
        callback.invoke(origin, scopedAllowed && AppUtils.isDriverUrl(webView.getUrl()), false);
    }
    public final void showPermissionsDialog() {
        // Returns early while the sheet is showing, so repeated calls never stack dialogs.
        // Otherwise it builds a bottom sheet with a title, an introduction, one row each for
        // location and notifications, and a close button.
        if (permissionDialog != null && permissionDialog.isShowing()) return;
        final LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(26), dp(24), dp(20));
        final TextView title = createText(R.string.permissions_introduction_heading, 28, "#102C25", true);
        // Heading semantics for accessibility are applied only on API 28 and up.
        if (Build.VERSION.SDK_INT >= 28) TextViewHelper.markAsHeading(title);
        content.addView(title);
        final TextView description = createText(R.string.permissions_introduction_body, 15, "#455F55", false);
        description.setPadding(0, dp(4), 0, dp(16));
        content.addView(description);

        // Status texts start as off and the buttons have no labels; the refreshPermissionUi call
        // at the end fills in both.
        locationStatusText = createText(R.string.permission_status_off, 13, "#166246", true);
        locationButton = new Button(this);
        locationButton.setOnClickListener(new ClickAction(this, 0));
        addPermissionRow(content, R.string.permission_location_heading, R.string.permission_location_body,
                locationStatusText, locationButton);
        notificationStatusText = createText(R.string.permission_status_off, 13, "#166246", true);
        notificationButton = new Button(this);
        notificationButton.setOnClickListener(new ClickAction(this, 1));
        addPermissionRow(content, R.string.permission_notification_heading, R.string.permission_notification_body,
                notificationStatusText, notificationButton);

        final Button closeButton = new Button(this);
        closeButton.setText(R.string.permission_is_now_allowed);
        closeButton.setOnClickListener(new ClickAction(this, 2));
        styleButton(closeButton, true);
        final LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        closeParams.topMargin = dp(18);
        content.addView(closeButton, closeParams);

        final ScrollView sheet = new ScrollView(this);
        final GradientDrawable surface = new GradientDrawable();
        surface.setColor(Color.parseColor("#F8FBF9"));
        surface.setCornerRadius(dp(28));
        sheet.setBackground(surface);
        sheet.setClipToOutline(true);
        sheet.setVerticalScrollBarEnabled(false);
        sheet.addView(content);

        permissionDialog = new Dialog(this);
        permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        permissionDialog.setContentView(sheet);
        // Tapping outside the sheet dismisses it, and the dismiss listener is built with this
        // activity.
        permissionDialog.setCanceledOnTouchOutside(true);
        permissionDialog.setOnDismissListener(new PermissionsDismissListener(this));
        final Window window = permissionDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.42f);
        permissionDialog.show();
        // Width is the screen width capped at 560dp; for example, a 1080px screen at density 3
        // gives min(1080, 1680) = 1080, and a 2560px tablet at density 2 gives 1120.
        window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels, dp(560)),
                WindowManager.LayoutParams.WRAP_CONTENT);
        refreshPermissionUi();
    }
    public final void addPermissionRow(final LinearLayout parent, final int heading, final int body,
                                       final TextView status, final Button action) {
        // Adds a 1dp separator, then a vertical row with heading, body, status and action button.
        // The status is a polite live region, so accessibility services announce the text changes
        // made by refreshPermissionUi.
        final View separator = new View(this);
        separator.setBackgroundColor(Color.parseColor("#DCE8E1"));
        parent.addView(separator, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
        final LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(13), 0, dp(13));
        row.addView(createText(heading, 18, "#102C25", true));
        row.addView(createText(body, 14, "#455F55", false));
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        final LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = dp(5);
        row.addView(status, statusParams);
        styleButton(action, false);
        final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = dp(8);
        row.addView(action, buttonParams);
        parent.addView(row);
    }
    public final void refreshPermissionUi() {
        // Does nothing unless the sheet exists. The location status is chosen in this order:
        // device switch off, then precise, then approximate, then off. For example, with the
        // switch on and only coarse location granted, the approximate text shows and the button
        // stays visible. The button hides only when the switch is on and fine location is granted.
        // It reads as allow unless the switch is off or fine location is permanently denied, in
        // which case it reads as open settings.
        if (permissionDialog == null) return;
        final boolean locationSwitchEnabled = isLocationEnabled();
        final boolean preciseLocation = checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        locationStatusText.setText(!locationSwitchEnabled
                ? R.string.permission_status_device_off
                : preciseLocation ? R.string.permission_status_precise_on
                : hasCoarseLocation() ? R.string.permission_status_approximate
                : R.string.permission_status_off);
        locationButton.setVisibility(locationSwitchEnabled && preciseLocation ? View.GONE : View.VISIBLE);
        locationButton.setText(getString(locationSwitchEnabled
                && !isPermissionPermanentlyDenied(Manifest.permission.ACCESS_FINE_LOCATION)
                ? R.string.permission_allow : R.string.permission_open_settings, getString(R.string.permission_location_heading)));

        // Notification status uses the same readiness check as the page; the button offers a
        // runtime request only on API 33 and up without permanent denial, because
        // POST_NOTIFICATIONS exists as a runtime permission only from API 33.
        final boolean bookingAlertsReady = areBookingAlertsReady();
        notificationStatusText.setText(bookingAlertsReady
                ? R.string.permission_status_precise_on : R.string.permission_status_off);
        notificationButton.setVisibility(bookingAlertsReady ? View.GONE : View.VISIBLE);
        final boolean canRequestNotifications = Build.VERSION.SDK_INT >= 33
                && !isPermissionPermanentlyDenied(Manifest.permission.POST_NOTIFICATIONS);
        notificationButton.setText(getString(canRequestNotifications
                ? R.string.permission_allow : R.string.permission_open_settings, getString(R.string.permission_notification_heading)));
    }
    public final void styleButton(final Button button, final boolean primary) {
        // Gives every button a 48dp minimum height and bold text with no forced caps; its
        // background is a rounded 14dp surface wrapped in a translucent ripple. Primary buttons
        // are dark with white text, and secondary buttons are light with dark text.
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setMinHeight(dp(48));
        button.setPadding(dp(18), dp(10), dp(18), dp(10));
        button.setTextColor(Color.parseColor(primary ? "#FFFFFF" : "#104B36"));
        final ColorStateList color = ColorStateList.valueOf(
                primary ? 0x26FFFFFF : 0x26166246);
        final String surface = primary ? "#124D39" : "#E4F0E9";
        final GradientDrawable surfaceDrawable = new GradientDrawable();
        surfaceDrawable.setColor(Color.parseColor(surface));
        surfaceDrawable.setCornerRadius(dp(14));
        button.setBackground(new RippleDrawable(color, surfaceDrawable, null));
    }
    public final TextView createText(final int text, final int sizeSp, final String color, final boolean bold) {
        // Builds a TextView from a string resource with the size in sp, a parsed color, optional
        // bold and 2dp vertical padding.
        final TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(Color.parseColor(color));
        if (bold) view.setTypeface(null, Typeface.BOLD);
        view.setPadding(0, dp(2), 0, dp(2));
        return view;
    }
    public final int dp(final int value) {
        // Rounds dp times display density; at density 2.75, dp(3) is 8.25, rounded to 8, and
        // dp(24) is 66.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final void updateDocumentStartScript(final boolean ready) {
        // Does nothing without the feature flag, and skips all work when a script with the same
        // readiness value is already registered. Otherwise the old script is removed first, so two
        // copies never run at once, and the new one is added for a single allowed origin.
        if (!AppUtils.isFeatureEnabled("DOCUMENT_START_SCRIPT")) {
            return;
        }
        if (documentStartScript != null && scriptAllowed == ready) return;
        if (documentStartScript != null) ((ScriptHandlerBoundaryInterface) documentStartScript.delegate).remove();
        final String script = """
                (allowed => {
                  if (window !== window.top || !location.pathname.startsWith('/driver/')) return;
                  if (window.uridePermissionLinks) {
                    window.uridePermissionLinks(allowed);
                    return;
                  }
                  const route = '/driver/app-permissions';
                  const pending = 'Booking alerts aren’t active yet.';
                  function link(container) {
                    if (container.querySelector('[data-uride-permissions]')) return;
                    const button = document.createElement('a');
                    button.href = route;
                    button.dataset.uridePermissions = '';
                    button.className = 'btn small';
                    button.textContent = 'Open app permissions';
                    container.append(button);
                  }
                  function update() {
                    if (!document.body) return;
                    const gate = document.querySelector('.d-gate');
                    if (gate && allowed) {
                      if (!gate.hidden) gate.hidden = true;
                      if (document.body.classList.contains('d-modal-open') && !document.querySelector('.d-modal:not([hidden])')) {
                        document.body.classList.remove('d-modal-open');
                      }
                    } else if (gate && gate.hidden) {
                      gate.hidden = false;
                      document.body.classList.add('d-modal-open');
                    }
                    document.querySelectorAll('[data-push-guide]').forEach(guide => {
                      if (!guide.querySelector('a[href^="intent://"]')) return;
                      guide.replaceChildren();
                      link(guide);
                    });
                    document.querySelectorAll('[data-push-card]').forEach(card => {
                      const status = card.querySelector('[data-push-state]');
                      if (status) {
                        if (window.urideBookingRegistered) {
                          status.hidden = true;
                        } else {
                          if (status.textContent !== pending) status.textContent = pending;
                          status.hidden = false;
                        }
                      }
                      link(card);
                    });
                    if (!gate || allowed) return;
                    for (const kind of ['loc', 'push']) {
                      const step = gate.querySelector('[data-g="' + kind + '"]');
                      if (!step || step.hidden || step.classList.contains('done')) continue;
                      const help = step.querySelector('[data-g-help]');
                      if (help && !help.querySelector('[data-uride-permissions]')) {
                        help.replaceChildren();
                        help.hidden = false;
                        link(help);
                      }
                      if (kind === 'push') {
                        const status = step.querySelector('[data-g-text]');
                        if (status && status.textContent !== pending) status.textContent = pending;
                      }
                    }
                  }
                  const observer = new MutationObserver(refresh);
                  function refresh() {
                    // Observe portal changes, without scheduling a second pass for our own changes.
                    observer.disconnect();
                    try {
                      update();
                    } finally {
                      observer.observe(document, {subtree: true, childList: true, attributes: true, attributeFilter: ['class']});
                    }
                  }
                  window.uridePermissionLinks = value => { if (typeof value === "boolean") allowed = value; refresh(); };
                  refresh();
                })(
                """ + ready + ");";
        // Only documents from this one origin receive the script.
        final Set<String> allowedOrigins = Collections.singleton("https://rides.example");
        // Even after the feature flag passes, this throws when the installed WebView lacks
        // document-start support.
        if (!WebViewFeatures.DOCUMENT_START_SCRIPT.isEnabled()) {
            throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
        }
        // The returned handler is wrapped so it can be removed later, and scriptAllowed records
        // the readiness built into it.
        final ScriptHandlerBoundaryInterface handler = (ScriptHandlerBoundaryInterface) AppUtils.createProxy(
                ScriptHandlerBoundaryInterface.class,
                WebViewGlue.FACTORY.createWebView(webView).addDocumentStartJavaScript(script,
                        allowedOrigins.toArray(new String[0])));
        documentStartScript = new ScriptHandle(handler);
        scriptAllowed = ready;
    }

    public final void cancelFilePicker() {
        // Clears the stored callback and the pending flag before answering null, so an image
        // permission result that arrives later launches nothing.
        final ValueCallback<Uri[]> callback = filePathCallback;
        filePathCallback = null;
        pendingMultiple = null;
        if (callback != null) callback.onReceiveValue(null);
    }

    public static void showErrorMessage(final MainActivity activity, final int message) {
        // Sets the error state and shows the given string resource in the panel; the WebView is
        // made invisible rather than gone, so it keeps its layout size.
        activity.errorShown = true;
        activity.webView.setVisibility(View.INVISIBLE);
        activity.progressBar.setVisibility(View.GONE);
        activity.errorText.setText(message);
        activity.errorPanel.setVisibility(View.VISIBLE);
    }

}
