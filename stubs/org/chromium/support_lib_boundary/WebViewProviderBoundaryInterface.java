/*
 * Stand-in for the installed WebView support library's boundary interface of one WebView (the real
 * one ships with androidx.webkit, which no registry here serves). Objects cross the boundary as
 * InvocationHandlers.
 */
package org.chromium.support_lib_boundary;

import java.lang.reflect.InvocationHandler;

public interface WebViewProviderBoundaryInterface {
  InvocationHandler addDocumentStartJavaScript(String script, String[] allowedOriginRules);
}
