/*
 * Stand-in for the installed WebView support library's boundary interface of a registered script
 * (the real one ships with androidx.webkit, which no registry here serves).
 */
package org.chromium.support_lib_boundary;

public interface ScriptHandlerBoundaryInterface {
  void remove();
}
