/*
 * One of the types that ServiceHub bundles; nothing calls a member of it.
 */
package ui;

public interface UiConfig {}
