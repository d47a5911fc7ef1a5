/*
 * A WebView feature known by name. It is forced when the installed WebView lists the name with
 * ":dev", a feature turned on from the WebView's developer settings, and enabled when it lists the
 * name either way. Every flag adds itself to values when it is declared.
 */
package features;

import java.util.HashSet;
import java.util.Set;

public final class ApiFlag implements FeatureFlag {
  public static final Set<FeatureFlag> values = new HashSet<>();
  public final String name;

  public ApiFlag(String name) {
    this.name = name;
    values.add(this);
  }

  public boolean isEnabled() {
    return FeatureSupport.delegate.features.contains(name) || isForced();
  }

  public boolean isForced() {
    return FeatureSupport.delegate.features.contains(name + ":dev");
  }
}
