/*
 * Forwards every insets dispatch for a view to MainActivity.applyInsets and returns whatever
 * insets that method produces.
 */
package app.driver.ui;

import android.view.View;
import android.view.WindowInsets;

import com.lanrovik.driver.MainActivity;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
  public InsetsListener() {}

  @Override
  public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
    return MainActivity.applyInsets(v, insets);
  }
}
