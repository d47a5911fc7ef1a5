/*
 * The module type that ServiceHub implements; nothing calls a member of it.
 */
package app.service;

public interface ServiceModule {}
