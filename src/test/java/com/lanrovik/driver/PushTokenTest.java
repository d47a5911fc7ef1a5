/*
 * Robolectric tests of how the driver activity hands its messaging token to the finished start
 * page. Finishing the page starts a token fetch on the messaging executor. settle then runs what
 * that fetch posted to the main looper, where the activity evaluates a script that calls
 * '/driver/push-token.php' with the token kept in the messaging preferences. The last two tests
 * change the page or stop the activity between the finish and settle, and expect no such script.
 */
package com.lanrovik.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import app.util.AppUtils;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import registry.AppRegistry;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
  ActivityController<MainActivity> controller;
  MainActivity activity;

  @Before
  public void launchReady() {
    // Each test runs in a new application, which must be the one the registry holds.
    synchronized (AppRegistry.LOCK) {
      AppRegistry.INSTANCES.clear();
    }
    MainActivityTest.locationOn();
    MainActivityTest.introduced();
    MainActivityTest.grant(Manifest.permission.ACCESS_COARSE_LOCATION);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  void finishStartPage() {
    MainActivityTest.client(activity).onPageFinished(activity.webView, MainActivityTest.START);
  }

  String evaluated() {
    return shadowOf(activity.webView).getLastEvaluatedJavascript();
  }

  // Lets the messaging thread finish its fetch, then runs what it posted to the main thread.
  static void settle() throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    // The executor runs one task at a time, in order, so this countdown runs only after the token
    // fetch queued before it.
    FirebaseMessaging.getInstance(AppRegistry.getDefault()).executor.execute(done::countDown);
    assertTrue(done.await(5, TimeUnit.SECONDS));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void finishedPageReceivesTheKeptTokenOnTheMainThread() throws Exception {
    finishStartPage();
    // Finishing the page evaluates a script of its own right away, so evaluated() is not null
    // here, but the token script comes only after settle.
    assertFalse(evaluated().contains("push-token.php"));
    settle();
    String token = AppUtils.getMessagingPreferences(activity).getString("token", null);
    assertNotNull(token);
    assertTrue(evaluated().contains("fetch('/driver/push-token.php'"));
    // The script is a function called with the token as a JSON-quoted string literal, so it must
    // end with that argument.
    assertTrue(evaluated().endsWith("})(" + JSONObject.quote(token) + ");"));

    finishStartPage();
    settle();
    // A second finish reuses the kept token instead of making a new one, and injects it again.
    assertEquals(token, AppUtils.getMessagingPreferences(activity).getString("token", null));
    assertTrue(evaluated().endsWith("})(" + JSONObject.quote(token) + ");"));
  }

  @Test
  public void nothingReachesAPageThatChangedMeanwhile() throws Exception {
    finishStartPage();
    activity.webView.loadUrl(MainActivityTest.START + "trips.php");
    settle();
    assertFalse(evaluated().contains("push-token.php"));
  }

  @Test
  public void nothingReachesAStoppedActivity() throws Exception {
    finishStartPage();
    settle();
    // This finish replaces the last evaluated script with the page's own, so only a late token
    // script could fail the assertion below.
    finishStartPage();
    controller.pause().stop();
    settle();
    assertFalse(evaluated().contains("push-token.php"));
  }
}
