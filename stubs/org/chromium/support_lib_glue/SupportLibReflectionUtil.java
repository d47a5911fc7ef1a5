/*
 * Stand-in for the installed WebView's own support-library glue, which the app finds by name; no
 * renderer is rebuilt here. The factory reports DOCUMENT_START_SCRIPT. Each WebView's handler keeps
 * the document-start scripts added to it, with their allowed origins, until their handler's
 * remove() drops them; documentStartScripts reads what is registered, standing for the WebView
 * running those scripts at the start of each matching document.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class SupportLibReflectionUtil {
  private static final WeakHashMap<WebView, List<Map.Entry<String, List<String>>>> SCRIPTS =
      new WeakHashMap<>();

  public static InvocationHandler createWebViewProviderFactory() {
    return (proxy, method, args) -> switch (method.getName()) {
      case "getSupportedFeatures" -> new String[] {"DOCUMENT_START_SCRIPT"};
      case "createWebView" -> webViewHandler((WebView) args[0]);
      default -> throw new UnsupportedOperationException(method.getName());
    };
  }

  /** The scripts registered for a WebView, each with its allowed origins, in the order added. */
  public static List<Map.Entry<String, List<String>>> documentStartScripts(WebView webView) {
    synchronized (SCRIPTS) {
      return new ArrayList<>(SCRIPTS.getOrDefault(webView, List.of()));
    }
  }

  private static InvocationHandler webViewHandler(WebView webView) {
    return (proxy, method, args) -> {
      if (!method.getName().equals("addDocumentStartJavaScript")) {
        throw new UnsupportedOperationException(method.getName());
      }
      final Map.Entry<String, List<String>> entry = new AbstractMap.SimpleImmutableEntry<>(
          (String) args[0], List.copyOf(Arrays.asList((String[]) args[1])));
      synchronized (SCRIPTS) {
        SCRIPTS.computeIfAbsent(webView, view -> new ArrayList<>()).add(entry);
      }
      return (InvocationHandler) (handle, removeMethod, removeArgs) -> {
        if (!removeMethod.getName().equals("remove")) {
          throw new UnsupportedOperationException(removeMethod.getName());
        }
        synchronized (SCRIPTS) {
          List<Map.Entry<String, List<String>>> scripts = SCRIPTS.get(webView);
          if (scripts != null) scripts.removeIf(registered -> registered == entry);
        }
        return null;
      };
    };
  }
}
