package unnamed;

public interface TaskArgs {
	/**
	 * True while the task is executing; ExclusiveTask implements this.
	 */
	boolean isRunning();
}
