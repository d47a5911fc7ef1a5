/*
 * Runs BookingMessagingService under Robolectric next to a live MainActivity and checks where each
 * booking push ends up. Every test first launches the activity with the permissions sheet already
 * introduced, then sends pushes through the service. A stopped activity must get a ringing,
 * auto-cancelling notification. A resumed activity must load the booking page at once. An id that
 * is missing, not a number or not positive must post nothing and start nothing.
 */
package com.lanrovik.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BookingMessagingServiceTest {
  Application app;
  ActivityController<MainActivity> controller;

  @Before
  public void launch() {
    app = RuntimeEnvironment.getApplication();
    // Records the permissions introduction before setup, so the sheet stays closed and only the
    // push paths are under test.
    MainActivityTest.introduced();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
  }

  /**
   * startCommand hands the MESSAGING_EVENT intent to the service, whose extras become the message
   * data; a null id leaves the booking_id extra out.
   */
  BookingMessagingService push(String bookingId) {
    Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
    if (bookingId != null) push.putExtra("booking_id", bookingId);
    return Robolectric.buildService(BookingMessagingService.class, push).create().startCommand(0, 1).get();
  }

  List<Notification> notifications() {
    return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  String loaded() {
    return shadowOf(controller.get().webView).getLastLoadedUrl();
  }

  @Test
  public void backgroundPushRingsAndItsNotificationOpensTheBooking() throws Exception {
    // Pausing and stopping takes the activity out of the foreground, so the push has to go through
    // a notification.
    controller.pause().stop();
    BookingMessagingService service = push("42");
    assertTrue(shadowOf(service).isStoppedBySelf());
    Notification notification = notifications().get(0);
    assertEquals("booking_request_ring", notification.getChannelId());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, app.getSystemService(NotificationManager.class)
        .getNotificationChannel("booking_request_ring").getImportance());
    assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    // In the background nothing is started directly; the notification is the only way in.
    assertNull(shadowOf(app).getNextStartedActivity());
    // The booking id is also the notification id, so bookings 42 and 43 show two notifications and
    // neither replaces the other.
    push("43");
    assertEquals(2, notifications().size());

    // Sending the content intent records an activity start; passing that intent to the running
    // activity through newIntent must load the alert page for id 42.
    notification.contentIntent.send();
    controller.newIntent(shadowOf(app).getNextStartedActivity()).restart().resume();
    assertEquals("https://rides.example/driver/booking-alert.php?id=42", loaded());
  }

  @Test
  public void foregroundPushOpensTheBookingAtOnce() {
    // Setup leaves the activity resumed, so this push starts the activity directly and posts no
    // notification.
    push("7");
    assertTrue(notifications().isEmpty());
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, started.getFlags());
    controller.newIntent(started);
    assertEquals("https://rides.example/driver/booking-alert.php?id=7", loaded());
  }

  @Test
  public void pushWithoutAValidIdIsIgnored() {
    controller.pause().stop();
    // Each case is rejected: null makes Long.parseLong throw, "abc" is not a number, and 0 and -5
    // fail the positive check.
    for (String id : new String[] {null, "abc", "0", "-5"}) {
      push(id);
    }
    assertTrue(notifications().isEmpty());
    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals(MainActivityTest.START, loaded());
  }
}
