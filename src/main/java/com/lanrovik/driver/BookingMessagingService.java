/*
 * Receives booking pushes from the portal. A push with a positive booking_id opens the booking
 * alert page: at once while the app is in front, otherwise through a notification on the
 * booking_request_ring channel. initialize sets up the messaging registry and that channel.
 */
package com.lanrovik.driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import registry.AppRegistry;

public final class BookingMessagingService extends FirebaseMessagingService {
    private static final String CHANNEL_ID = "booking_request_ring";
    /** Set while MainActivity is resumed; a booking then opens at once. */
    public static volatile boolean inForeground;

    public static void initialize(final Context context) {
        AppRegistry.initialize(context);
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.booking_channel_name),
                        NotificationManager.IMPORTANCE_HIGH));
    }

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        final long bookingId;
        try {
            bookingId = Long.parseLong(message.getData().get("booking_id"));
        } catch (final NumberFormatException e) {
            return;
        }
        if (bookingId <= 0) return;
        // NEW_TASK starts the activity from this service; SINGLE_TOP hands a running one the
        // intent through onNewIntent.
        final Intent intent = new Intent(this, MainActivity.class)
                .putExtra(MainActivity.EXTRA_BOOKING_ID, bookingId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (inForeground) {
            startActivity(intent);
            return;
        }
        final Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(getString(R.string.booking_alert_title))
                .setContentText(getString(R.string.booking_alert_text))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, (int) bookingId, intent,
                        PendingIntent.FLAG_IMMUTABLE))
                .build();
        getSystemService(NotificationManager.class).notify((int) bookingId, notification);
    }
}
