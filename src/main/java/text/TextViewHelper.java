/*
 * Marks a text view as an accessibility heading (API 28 and up).
 */
package text;

import android.widget.TextView;

public abstract class TextViewHelper {
  public static void markAsHeading(TextView view) {
    view.setAccessibilityHeading(true);
  }
}
