package unnamed;

/**
 * Adds nothing to RunState; ExclusiveTask implements it as a runnable task.
 */
public interface Task extends RunState {

}
