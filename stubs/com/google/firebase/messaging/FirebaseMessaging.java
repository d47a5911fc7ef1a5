/*
 * Stand-in for the cloud-messaging client, which hands out tokens only through Google Play
 * services; the firebase-messaging that a registry serves has neither a public executor field nor a
 * getInstance for this app's registry. One instance per app; its executor is a single background
 * thread, and blockingGetToken returns the app's token, made once from a secure random value and
 * kept in the messaging preferences.
 */
package com.google.firebase.messaging;

import android.content.SharedPreferences;
import android.util.Base64;

import app.util.AppUtils;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import registry.AppRegistry;

public final class FirebaseMessaging {
  private static final Map<AppRegistry, FirebaseMessaging> INSTANCES = new WeakHashMap<>();
  private static final String TOKEN_KEY = "token";
  public final Executor executor = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "messaging");
    thread.setDaemon(true);
    return thread;
  });
  private final AppRegistry app;

  private FirebaseMessaging(AppRegistry app) {
    this.app = app;
  }

  public static synchronized FirebaseMessaging getInstance(AppRegistry app) {
    return INSTANCES.computeIfAbsent(app, FirebaseMessaging::new);
  }

  public synchronized String blockingGetToken() throws IOException {
    SharedPreferences preferences = AppUtils.getMessagingPreferences(app.context);
    String token = preferences.getString(TOKEN_KEY, null);
    if (token == null) {
      byte[] bytes = new byte[32];
      new SecureRandom().nextBytes(bytes);
      token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
      if (!preferences.edit().putString(TOKEN_KEY, token).commit()) {
        throw new IOException("The messaging token could not be saved");
      }
    }
    return token;
  }
}
