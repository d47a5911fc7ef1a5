/*
 * Executors for listeners that must run on a given thread; MAIN_THREAD posts to the main looper.
 */
package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public abstract class ListenerExecutors {
  public static final Executor MAIN_THREAD =
      runnable -> new Handler(Looper.getMainLooper()).post(runnable);
}
