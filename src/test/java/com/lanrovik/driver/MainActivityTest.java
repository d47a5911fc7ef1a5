/*
 * Runs MainActivity under Robolectric and checks what a driver meets: the start page and
 * permissions sheet, back handling, load errors, navigation filtering, downloads, permission
 * buttons, file uploads, geolocation prompts and window insets. The static helpers are shared with
 * the other test classes: they turn device location on, mark the sheet as introduced in the
 * activity's preferences, grant permissions and reach the WebView's clients through its shadow.
 * Tests that call introduced() launch without the sheet; the rest expect it to open.
 */
package com.lanrovik.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Insets;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The portal start page; the URL checks below show that a driver URL must be https on this host,
   * use the default port, carry no user info and sit one level under /driver/.
   */
  static final String START = "https://rides.example/driver/";

  @Before
  public void setUp() {
    // Location is switched on before each test, so the location status depends only on granted
    // permissions until a test turns it off.
    locationOn();
  }

  static void locationOn() {
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
        .setLocationEnabled(true);
  }

  public static void introduced() {
    // The file name is the one Activity.getPreferences uses for this activity, and commit writes
    // at once, so an activity built right after reads the flag.
    RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
        .putBoolean("permissionsIntroduced", true).commit();
  }

  public static void grant(String... permissions) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
  }

  public static MainActivity launch() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Idling runs whatever the activity posted to the main looper during setup, before the test
    // looks at it.
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  static WebViewClient client(MainActivity activity) {
    return shadowOf(activity.webView).getWebViewClient();
  }

  public static WebChromeClient chrome(MainActivity activity) {
    return shadowOf(activity.webView).getWebChromeClient();
  }

  /**
   * A minimal request in which only the URL, the main-frame flag and the gesture vary; it is
   * always a GET with no headers and no redirect.
   */
  static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return gesture; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test
  public void launchLoadsStartPageShowsProgressAndOpensSheetOnce() {
    MainActivity activity = launch();
    assertEquals(START, shadowOf(activity.webView).getLastLoadedUrl());
    assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
    assertEquals(View.GONE, activity.errorPanel.getVisibility());
    Dialog sheet = activity.permissionDialog;
    assertTrue(sheet.isShowing());
    // The close button (ClickAction 2) dismisses it and records the introduction.
    ViewGroup scroll = (ViewGroup) ((ViewGroup) sheet.findViewById(android.R.id.content)).getChildAt(0);
    ViewGroup rows = (ViewGroup) scroll.getChildAt(0);
    rows.getChildAt(rows.getChildCount() - 1).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Closing clears the field and stores the flag, so a second launch finds no sheet.
    assertNull(activity.permissionDialog);
    assertTrue(activity.getPreferences(0).getBoolean("permissionsIntroduced", false));
    assertNull(launch().permissionDialog);
  }

  @Test
  public void sheetReopensAfterRecreation() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    introduced();
    // Opening the sheet by hand after the introduction is recorded still makes it part of the
    // saved state.
    controller.get().showPermissionsDialog();
    Bundle state = new Bundle();
    controller.saveInstanceState(state).pause().stop().destroy();
    MainActivity recreated = Robolectric.buildActivity(MainActivity.class).setup(state).get();
    // The recreated activity shows the sheet again from the saved bundle.
    assertTrue(recreated.permissionDialog.isShowing());
  }

  @Test
  public void backWalksHistoryThenFinishes() {
    introduced();
    MainActivity activity = launch();
    // The error panel is shown first so that going back can be seen to hide it.
    MainActivity.showErrorMessage(activity, R.string.load_error_message);
    shadowOf(activity.webView).setCanGoBack(true);
    // With history available, the back callback goes back once in the WebView and clears the
    // error, and the activity keeps running.
    activity.backCallback.onBackInvoked();
    assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
    assertFalse(activity.errorShown);
    assertEquals(View.GONE, activity.errorPanel.getVisibility());
    assertFalse(activity.isFinishing());
    shadowOf(activity.webView).setCanGoBack(false);
    // With no history left, back finishes the activity.
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void loadFailuresShowErrorPanelAndRetryReloads() {
    introduced();
    MainActivity activity = launch();
    WebViewClient client = client(activity);
    // Neither a 404 on the main frame nor a failed subresource shows the panel; only the 503 on
    // the main frame that follows does.
    client.onReceivedHttpError(activity.webView, request(START, true, false),
        new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Map.of(), null));
    client.onReceivedError(activity.webView, request(START + "x.php", false, false), null);
    assertFalse(activity.errorShown);

    client.onReceivedHttpError(activity.webView, request(START, true, false),
        new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", Map.of(), null));
    assertEquals(View.VISIBLE, activity.errorPanel.getVisibility());
    // While the panel shows, the WebView is INVISIBLE rather than GONE.
    assertEquals(View.INVISIBLE, activity.webView.getVisibility());
    assertEquals(activity.getString(R.string.load_error_message), activity.errorText.getText().toString());

    // The panel's second child is the retry button; it hides the panel and loads the start page
    // again.
    activity.errorPanel.getChildAt(1).performClick();
    assertFalse(activity.errorShown);
    assertEquals(View.GONE, activity.errorPanel.getVisibility());
    assertEquals(START, shadowOf(activity.webView).getLastLoadedUrl());

    // A page starting off the portal host brings the panel back with the unsafe-page message.
    client.onPageStarted(activity.webView, "https://elsewhere.example/driver/", null);
    assertEquals(activity.getString(R.string.unsafe_page_message), activity.errorText.getText().toString());
    assertTrue(activity.errorShown);
  }

  @Test
  public void pageStartedAndCommittedOnPortalShowsPage() {
    introduced();
    MainActivity activity = launch();
    client(activity).onPageStarted(activity.webView, START + "trips.php", null);
    // A portal page that commits keeps the error cleared and the WebView visible.
    client(activity).onPageCommitVisible(activity.webView, START + "trips.php");
    assertFalse(activity.errorShown);
    assertEquals(View.VISIBLE, activity.webView.getVisibility());
    // Deeper paths, other ports and user info are off the portal.
    for (String url : new String[] {START + "a/b.php", "https://rides.example:8443/driver/",
        "https://user@rides.example/driver/", "http://rides.example/driver/"}) {
      // The URL is the assertion message, so a failure names the case that passed the check.
      assertFalse(url, app.util.AppUtils.isDriverUrl(url));
    }
  }

  @Test
  public void navigationKeepsPortalInPlaceAndFiltersTheRest() {
    introduced();
    MainActivity activity = launch();
    WebViewClient client = client(activity);
    // Returning false lets the WebView load the request itself, here a portal page and a subframe
    // request to another host.
    assertFalse(client.shouldOverrideUrlLoading(activity.webView, request(START + "trips.php", true, false)));
    assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://ads.example/", false, false)));

    // The app-permissions link is always kept in the app; it opens the sheet only when the user
    // tapped it.
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(START + "app-permissions", true, false)));
    assertNull(activity.permissionDialog);
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(START + "app-permissions", true, true)));
    assertTrue(activity.permissionDialog.isShowing());
    activity.permissionDialog.dismiss();
    // An intent URL that targets the portal, tapped by the user, opens the sheet as well.
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(
        "intent://rides.example/driver/#Intent;scheme=https;package=com.android.chrome;end", true, true)));
    assertTrue(activity.permissionDialog.isShowing());
    activity.permissionDialog.dismiss();

    // An outside https link tapped by the user asks first; confirming hands it to another app with
    // ACTION_VIEW.
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://maps.example/route", true, true)));
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("https://maps.example/route", opened.getDataString());

    // A tel link also asks first, then opens the dialer with ACTION_DIAL.
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tel:+15550100", true, true)));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

    ShadowToast.reset();
    // The same outside link without a gesture, and an ftp link even with one, are blocked with a
    // toast.
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://maps.example/route", true, false)));
    assertEquals(activity.getString(R.string.blocked_navigation), ShadowToast.getTextOfLatestToast());
    ShadowToast.reset();
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("ftp://files.example/a", true, true)));
    assertEquals(activity.getString(R.string.blocked_navigation), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void downloadShowsRefusal() {
    introduced();
    MainActivity activity = launch();
    // Any download is refused with a toast.
    shadowOf(activity.webView).getDownloadListener()
        .onDownloadStart(START + "file.pdf", "ua", "attachment", "application/pdf", 10);
    assertEquals(activity.getString(R.string.download_unsupported), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void permissionSheetButtonsAndStatuses() {
    // No introduction is recorded here, so the sheet opens with its buttons and statuses.
    MainActivity activity = launch();
    ShadowActivity shadow = shadowOf(activity);
    assertEquals(activity.getString(R.string.permission_status_off), activity.locationStatusText.getText().toString());
    assertEquals("Allow Location", activity.locationButton.getText().toString());

    activity.locationButton.performClick();
    // Location asks for fine and coarse together under request code 12; notifications use code 13.
    assertEquals(12, shadow.getLastRequestedPermission().requestCode);
    assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION}, shadow.getLastRequestedPermission().requestedPermissions);
    activity.notificationButton.performClick();
    assertEquals(13, shadow.getLastRequestedPermission().requestCode);

    grant(Manifest.permission.ACCESS_COARSE_LOCATION);
    // Coarse alone reads as approximate; once fine is also held the status reads precise and the
    // button is hidden.
    activity.onRequestPermissionsResult(12, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {0});
    assertEquals(activity.getString(R.string.permission_status_approximate), activity.locationStatusText.getText().toString());
    grant(Manifest.permission.ACCESS_FINE_LOCATION);
    activity.refreshPermissionUi();
    assertEquals(activity.getString(R.string.permission_status_precise_on), activity.locationStatusText.getText().toString());
    assertEquals(View.GONE, activity.locationButton.getVisibility());

    // With the device switch off the status says so whatever is granted, and the button opens the
    // location settings.
    shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(false);
    activity.refreshPermissionUi();
    assertEquals(activity.getString(R.string.permission_status_device_off), activity.locationStatusText.getText().toString());
    assertEquals("Open Location settings", activity.locationButton.getText().toString());
    activity.locationButton.performClick();
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadow.getNextStartedActivity().getAction());
  }

  /**
   * A chooser request with fixed mode and accept types; mode 0 opens one file and mode 1 several,
   * as in FileChooserParams.
   */
  static final class Params extends WebChromeClient.FileChooserParams {
    final String[] types;
    final int mode;
    Params(int mode, String... types) { this.mode = mode; this.types = types; }
    public int getMode() { return mode; }
    public String[] getAcceptTypes() { return types; }
    public boolean isCaptureEnabled() { return false; }
    public CharSequence getTitle() { return null; }
    public String getFilenameHint() { return null; }
    public Intent createIntent() { return null; }
  }

  /**
   * Records each answer the page receives, null included.
   */
  static final class Files implements ValueCallback<Uri[]> {
    final List<Uri[]> answers = new ArrayList<>();
    public void onReceiveValue(Uri[] value) { answers.add(value); }
  }

  @Test
  public void uploadsPickDocumentsAndReturnContentUris() {
    introduced();
    MainActivity activity = launch();
    Files files = new Files();
    // The comma list with .PDF and application/pdf resolves to application/pdf alone, so a plain
    // document picker opens for that type.
    assertTrue(chrome(activity).onShowFileChooser(activity.webView, files, new Params(0, ".PDF, application/pdf")));
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    assertEquals("application/pdf", picker.getType());

    Intent result = new Intent();
    ClipData clip = ClipData.newRawUri("files", Uri.parse("content://docs/0"));
    clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/x")));
    // The clip holds 26 items: 25 content URIs and one file URI in second place.
    for (int i = 1; i < 25; i++) clip.addItem(new ClipData.Item(Uri.parse("content://docs/" + i)));
    result.setClipData(clip);
    // Code 10 delivers the picker result; 19 URIs reach the page, and the callback is cleared so
    // it answers only once.
    activity.onActivityResult(10, android.app.Activity.RESULT_OK, result);
    assertEquals(19, files.answers.get(0).length);
    assertNull(activity.filePathCallback);
  }

  @Test
  public void uploadsOfMixedTypesAskWhereAndPhotosWaitForMediaPermission() {
    introduced();
    MainActivity activity = launch();
    Files files = new Files();
    // Images mixed with a PDF make the activity ask where to pick from.
    chrome(activity).onShowFileChooser(activity.webView, files, new Params(1, "image/*,.pdf"));
    ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals("Photos / Gallery", choice.getItems()[0].toString());
    choice.clickOnItem(0);
    // Choosing photos first asks for media access with request code 14.
    assertEquals(14, shadowOf(activity).getLastRequestedPermission().requestCode);
    grant(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
    // The result arrays are empty, yet the photo picker opens, capped at 20 items, because the
    // user-selected media grant is now held.
    activity.onRequestPermissionsResult(14, new String[0], new int[0]);
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
    assertEquals(20, picker.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));

    // A cancelled choice answers the page with nothing.
    chrome(activity).onShowFileChooser(activity.webView, files, new Params(0, "image/png", "text/plain"));
    // Cancelling the choice answers the page with null and clears the callback.
    ShadowAlertDialog.getLatestAlertDialog().cancel();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(files.answers.get(files.answers.size() - 1));
    assertNull(activity.filePathCallback);
  }

  /**
   * Keeps the allow value passed to the callback; null means no answer yet.
   */
  static final class Geo implements GeolocationPermissions.Callback {
    Boolean allowed;
    public void invoke(String origin, boolean allow, boolean retain) { allowed = allow; }
  }

  @Test
  public void geolocationPromptsFromPortalRoot() {
    introduced();
    MainActivity activity = launch();
    Geo other = new Geo();
    // An origin other than the portal root is denied at once.
    chrome(activity).onGeolocationPermissionsShowPrompt("https://maps.example/", other);
    assertEquals(false, other.allowed);

    Geo held = new Geo();
    chrome(activity).onGeolocationPermissionsShowPrompt("https://rides.example/", held);
    // Without location permission, the portal's prompt is held while code 12 is requested.
    assertNull(held.allowed);
    assertEquals(12, shadowOf(activity).getLastRequestedPermission().requestCode);
    Geo second = new Geo();
    // A second prompt while one is held is denied at once.
    chrome(activity).onGeolocationPermissionsShowPrompt("https://rides.example/", second);
    assertEquals(false, second.allowed);
    grant(Manifest.permission.ACCESS_COARSE_LOCATION);
    // The permission result answers the held prompt with true.
    activity.onRequestPermissionsResult(12, new String[0], new int[0]);
    assertEquals(true, held.allowed);

    Geo granted = new Geo();
    // With the permission already held, the root without a trailing slash is allowed at once.
    chrome(activity).onGeolocationPermissionsShowPrompt("https://rides.example", granted);
    assertEquals(true, granted.allowed);
  }

  @Test
  public void contentIsPaddedByInsets() {
    introduced();
    MainActivity activity = launch();
    View root = activity.findViewById(android.R.id.content);
    View content = ((ViewGroup) root).getChildAt(0);
    WindowInsets insets = new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0))
        .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build();
    // The status bar's 24 becomes top padding and the navigation bar's 48 bottom padding, and the
    // system bar insets come back consumed, so nothing below pads for them again.
    WindowInsets rest = content.dispatchApplyWindowInsets(insets);
    assertEquals(24, content.getPaddingTop());
    assertEquals(48, content.getPaddingBottom());
    assertEquals(Insets.NONE, rest.getInsets(WindowInsets.Type.systemBars()));
  }
}
