/*
 * Stand-in for the messaging client's pushed message: the data entries that the messaging
 * service stand-in reads from its Intent's extras.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
  private final Bundle bundle;

  public RemoteMessage(Bundle bundle) {
    this.bundle = bundle;
  }

  /** The bundle's string entries. */
  public Map<String, String> getData() {
    Map<String, String> data = new HashMap<>();
    for (String key : bundle.keySet()) {
      Object value = bundle.get(key);
      if (value instanceof String) {
        data.put(key, (String) value);
      }
    }
    return data;
  }
}
