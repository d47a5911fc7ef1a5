/*
 * The app's start under Robolectric, its host: launches MainActivity with the launcher intent,
 * lets the main looper run, and prints what a person would see. Run it with
 * mvn test -Dtest=AppStart; the default test run leaves it out.
 */
package com.lanrovik.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  public void start() {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("WebView loads: " + shadowOf(activity.webView).getLastLoadedUrl());
    System.out.println("Error panel: " + (activity.errorPanel.getVisibility() == View.VISIBLE
        ? "shown: " + activity.errorText.getText() : "hidden"));
    Dialog sheet = ShadowDialog.getLatestDialog();
    if (sheet == null || !sheet.isShowing()) {
      System.out.println("Permissions sheet: hidden");
      return;
    }
    System.out.println("Permissions sheet: shown");
    print(sheet.getWindow().getDecorView());
  }

  private static void print(View view) {
    if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
      System.out.println("  " + ((TextView) view).getText());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
