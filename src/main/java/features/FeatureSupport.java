/*
 * The supported features of the installed WebView, read once from its glue. WebViewFeatures is
 * loaded first, so every flag is declared in ApiFlag.values before anyone reads the delegate.
 */
package features;

import java.util.Objects;

import webkit.WebViewFeatures;
import webkit.WebViewGlue;

public abstract class FeatureSupport {
  public static final FeatureDelegate delegate;

  static {
    // Reading a flag loads WebViewFeatures, whose fields declare every flag.
    Objects.requireNonNull(WebViewFeatures.DOCUMENT_START_SCRIPT);
    delegate = new FeatureDelegate(WebViewGlue.FACTORY.getSupportedFeatures());
  }
}
