/*
 * Names the logger that ServiceHub shares; nothing calls a member of it.
 */
package logging;

public interface DriverLog {}
