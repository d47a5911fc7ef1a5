/*
 * The feature names that the installed WebView reports as supported.
 */
package features;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class FeatureDelegate {
  public final Set<String> features;

  public FeatureDelegate(String[] features) {
    this.features = new HashSet<>(Arrays.asList(features));
  }
}
