/*
 * Stand-in for the messaging client's service, which delivers what the cloud-messaging servers
 * push; those servers cannot be had here. Each start hands the Intent's extras to
 * onMessageReceived as a RemoteMessage, then stops that start.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Bundle extras = intent != null ? intent.getExtras() : null;
    onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  /** Subclasses handle a pushed message; by itself the service does nothing with it. */
  public void onMessageReceived(RemoteMessage message) {}

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
