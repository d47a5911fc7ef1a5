/*
 * The app instance that messaging is tied to, kept by name. initialize adds the default instance
 * once, with the application context; getDefault returns it.
 */
package registry;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class AppRegistry {
  private static final String DEFAULT_NAME = "[DEFAULT]";
  public static final Object LOCK = new Object();
  public static final Map<String, AppRegistry> INSTANCES = new HashMap<>();
  public final Context context;

  private AppRegistry(Context context) {
    this.context = context;
  }

  public static AppRegistry initialize(Context context) {
    synchronized (LOCK) {
      AppRegistry app = INSTANCES.get(DEFAULT_NAME);
      if (app == null) {
        Context appContext = context.getApplicationContext();
        app = new AppRegistry(appContext != null ? appContext : context);
        INSTANCES.put(DEFAULT_NAME, app);
      }
      return app;
    }
  }

  public static AppRegistry getDefault() {
    synchronized (LOCK) {
      AppRegistry app = INSTANCES.get(DEFAULT_NAME);
      if (app == null) {
        throw new IllegalStateException("Default AppRegistry is not initialized");
      }
      return app;
    }
  }
}
