/*
 * The app's way to the installed WebView's support-library glue. The glue class is loaded by name
 * through reflection, as a WebView's glue is reached, and its factory handler is wrapped as the
 * boundary interface. Without glue the WebView reports no features.
 */
package webkit;

import android.webkit.WebView;

import app.util.AppUtils;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

public final class WebViewGlue {
  private static final String GLUE_CLASS = "org.chromium.support_lib_glue.SupportLibReflectionUtil";
  public static final WebViewGlue FACTORY = new WebViewGlue(loadFactory());
  private final WebViewProviderFactoryBoundaryInterface factory;

  private WebViewGlue(WebViewProviderFactoryBoundaryInterface factory) {
    this.factory = factory;
  }

  private static WebViewProviderFactoryBoundaryInterface loadFactory() {
    try {
      Class<?> glue = Class.forName(GLUE_CLASS, false, WebViewGlue.class.getClassLoader());
      InvocationHandler handler =
          (InvocationHandler) glue.getDeclaredMethod("createWebViewProviderFactory").invoke(null);
      return (WebViewProviderFactoryBoundaryInterface) AppUtils.createProxy(
          WebViewProviderFactoryBoundaryInterface.class, handler);
    } catch (ReflectiveOperationException e) {
      return null;
    }
  }

  public String[] getSupportedFeatures() {
    return factory == null ? new String[0] : factory.getSupportedFeatures();
  }

  public WebViewProviderBoundaryInterface createWebView(WebView webView) {
    return (WebViewProviderBoundaryInterface) AppUtils.createProxy(
        WebViewProviderBoundaryInterface.class, factory.createWebView(webView));
  }
}
