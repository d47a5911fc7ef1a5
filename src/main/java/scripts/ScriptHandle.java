/*
 * Holds the handler of a registered document-start script, which MainActivity casts back to
 * remove the script.
 */
package scripts;

public final class ScriptHandle {
  public final Object delegate;

  public ScriptHandle(Object delegate) {
    this.delegate = delegate;
  }
}
