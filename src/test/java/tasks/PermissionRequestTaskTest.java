/*
 * Robolectric tests of how the activity answers a web page's camera and microphone requests
 * through its chrome client's onPermissionRequest. Request only records the grant or denial it
 * receives. A request is granted at once when the Android permissions it needs are held, and left
 * open while they are asked for with request code 11. It is refused for an unknown resource,
 * another origin or page, a denied permission, or when a newer request replaces it.
 */
package tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.webkit.PermissionRequest;

import com.lanrovik.driver.MainActivity;
import com.lanrovik.driver.MainActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTaskTest {
  static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
  static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
  MainActivity activity;

  static final class Request extends PermissionRequest {
    final String origin;
    final String[] resources;
    String answer;
    Request(String origin, String... resources) { this.origin = origin; this.resources = resources; }
    public Uri getOrigin() { return Uri.parse(origin); }
    public String[] getResources() { return resources; }
    /**
     * Joins the granted resources with commas, so the answer also shows their order.
     */
    public void grant(String[] granted) { answer = "granted " + String.join(",", granted); }
    public void deny() { answer = "denied"; }
  }

  @Before
  public void launch() {
    MainActivityTest.introduced();
    activity = MainActivityTest.launch();
  }

  Request ask(String origin, String... resources) {
    Request request = new Request(origin, resources);
    MainActivityTest.chrome(activity).onPermissionRequest(request);
    return request;
  }

  @Test
  public void portalGetsCameraAndMicrophone() {
    MainActivityTest.grant(Manifest.permission.CAMERA);
    assertEquals("granted " + VIDEO, ask("https://rides.example/", VIDEO).answer);

    Request both = ask("https://rides.example/", VIDEO, AUDIO);
    // Only CAMERA is held, so the answer waits while RECORD_AUDIO alone is asked for.
    assertNull(both.answer);
    assertEquals(11, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    // Granting first keeps the permission check in step with the result passed below, where 0 is
    // PERMISSION_GRANTED.
    MainActivityTest.grant(Manifest.permission.RECORD_AUDIO);
    activity.onRequestPermissionsResult(11, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {0});
    assertEquals("granted " + VIDEO + "," + AUDIO, both.answer);
  }

  @Test
  public void refusedRequests() {
    ShadowActivity shadow = shadowOf(activity);
    Request older = ask("https://rides.example/", VIDEO, AUDIO);
    assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
        shadow.getLastRequestedPermission().requestedPermissions);
    // Asking again while the first request still waits denies the first one at once.
    Request newer = ask("https://rides.example/", AUDIO);
    assertEquals("denied", older.answer);
    MainActivityTest.grant(Manifest.permission.CAMERA);
    // -1 is PERMISSION_DENIED for RECORD_AUDIO, the one permission the newer request needs.
    activity.onRequestPermissionsResult(11, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {-1});
    assertEquals("denied", newer.answer);

    // CAMERA is held from here on, so each denial below comes from the resource, the origin or the
    // current page, not from a missing permission.
    assertEquals("denied", ask("https://rides.example/", "android.webkit.resource.MIDI_SYSEX").answer);
    assertEquals("denied", ask("https://rides.example/", VIDEO, "android.webkit.resource.MIDI_SYSEX").answer);
    assertEquals("denied", ask("https://tracker.example/", VIDEO).answer);
    // The origin must match exactly, so the same host with a path is refused.
    assertEquals("denied", ask("https://rides.example/driver/", VIDEO).answer);
    activity.webView.loadUrl("https://rides.example/help");
    // With the WebView on another page, even the matching origin is refused.
    assertEquals("denied", ask("https://rides.example/", VIDEO).answer);
  }
}
