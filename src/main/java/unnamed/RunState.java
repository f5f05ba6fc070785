/*
 * Exposes whether some piece of work is currently running.
 */
package unnamed;

public interface RunState {
	boolean isRunning();
}
