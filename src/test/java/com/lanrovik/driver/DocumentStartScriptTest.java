/*
 * Checks the readiness script that MainActivity registers at document start, and the feature
 * lookup that gates it. Registered scripts are read back through the glue's documentStartScripts
 * hook. The script is limited to the portal origin and ends in a boolean argument, which turns
 * true once coarse location is granted and a page finishes loading. It is replaced, not added to,
 * and removed when the activity is destroyed.
 */
package com.lanrovik.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.webkit.WebView;

import app.util.AppUtils;

import features.FeatureSupport;

import java.util.List;
import java.util.Map;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DocumentStartScriptTest {
  /**
   * Each entry pairs a script's source with the origin rules it is allowed on.
   */
  static List<Map.Entry<String, List<String>>> scripts(WebView webView) {
    return SupportLibReflectionUtil.documentStartScripts(webView);
  }

  @Test
  public void readinessScriptIsRegisteredReplacedAndRemoved() {
    MainActivityTest.locationOn();
    MainActivityTest.introduced();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    WebView webView = activity.webView;
    assertEquals(1, scripts(webView).size());
    assertEquals(List.of("https://rides.example"), scripts(webView).get(0).getValue());
    // The script ends in a call whose last argument is the readiness flag; without the location
    // grant it is false.
    assertTrue(scripts(webView).get(0).getKey().endsWith("(\nfalse);"));

    MainActivityTest.grant(Manifest.permission.ACCESS_COARSE_LOCATION);
    // A finished page registers the script again with the new flag; the count staying at one shows
    // the old one was removed first.
    MainActivityTest.client(activity).onPageFinished(webView, MainActivityTest.START);
    assertEquals(1, scripts(webView).size());
    assertTrue(scripts(webView).get(0).getKey().endsWith("(\ntrue);"));

    controller.pause().stop().destroy();
    // Destroying the activity leaves no script behind on the WebView.
    assertTrue(scripts(webView).isEmpty());
  }

  @Test
  public void featureLookupRefusesAnUnknownName() {
    assertTrue(AppUtils.isFeatureEnabled("DOCUMENT_START_SCRIPT"));
    // A name that no ApiFlag declares is refused with an exception that names it; a declared name
    // resolves normally.
    RuntimeException e = assertThrows(RuntimeException.class, () -> AppUtils.isFeatureEnabled("NO_SUCH_FEATURE"));
    assertEquals("Unknown feature NO_SUCH_FEATURE", e.getMessage());
  }

  @Test
  public void aFeatureForcedInDeveloperSettingsIsUsed() {
    MainActivityTest.introduced();
    // Only the :dev form of the name is left, so the script can be registered only through
    // isForced; the finally block restores the shared delegate, which other tests read.
    FeatureSupport.delegate.features.remove("DOCUMENT_START_SCRIPT");
    FeatureSupport.delegate.features.add("DOCUMENT_START_SCRIPT:dev");
    try {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      assertEquals(1, scripts(activity.webView).size());
    } finally {
      FeatureSupport.delegate.features.remove("DOCUMENT_START_SCRIPT:dev");
      FeatureSupport.delegate.features.add("DOCUMENT_START_SCRIPT");
    }
  }
}
