/*
 * Stand-in for the installed WebView support library's boundary factory interface (the real one
 * ships with androidx.webkit, which no registry here serves). Objects cross the boundary as
 * InvocationHandlers.
 */
package org.chromium.support_lib_boundary;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;

public interface WebViewProviderFactoryBoundaryInterface {
  InvocationHandler createWebView(WebView webView);

  String[] getSupportedFeatures();
}
