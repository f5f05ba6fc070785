package unnamed;

/**
 * Adds nothing to TaskArgs; ExclusiveTask implements it as a runnable task.
 */
public interface Task extends TaskArgs {

}
