/*
 * One of the types that ServiceHub bundles; nothing calls a member of it.
 */
package handlers;

public interface RequestHandler {}
