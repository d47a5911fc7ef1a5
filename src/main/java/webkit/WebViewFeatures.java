/*
 * The WebView features the app checks, each an ApiFlag named as the WebView reports it.
 */
package webkit;

import features.ApiFlag;

public abstract class WebViewFeatures {
  public static final ApiFlag DOCUMENT_START_SCRIPT = new ApiFlag("DOCUMENT_START_SCRIPT");
}
