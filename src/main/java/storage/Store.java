/*
 * One of the types that ServiceHub bundles; nothing calls a member of it.
 */
package storage;

public interface Store {}
