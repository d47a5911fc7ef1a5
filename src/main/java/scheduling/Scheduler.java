/*
 * One of the types that ServiceHub bundles; nothing calls a member of it.
 */
package scheduling;

public interface Scheduler {}
