/*
 * A named WebView feature that the app can check; ApiFlag.values holds every one declared.
 */
package features;

public interface FeatureFlag {}
