package unnamed;

/**
 * @see BoundedCounter
 */
public class Gate {

	private boolean signaled;

	public Gate(final boolean signaled) {
		this.signaled = signaled;
	}

	/**
	 * Causes the threads to wait for the __Open__ notification. If this gate is __Open__, no waiting is carried out.
	 */
	public final synchronized void await() throws InterruptedException {
		// Loops because wait can return spuriously, or after the gate was closed again.
		while (!signaled) {
			wait();
		}
	}

	/**
	 * Causes the threads to wait for the __Open__ notification or until a certain amount of time is elapsed. If this
	 * gate is __Open__, no waiting is carried out.
	 *
	 * @param timeout The maximum time to wait in milliseconds.
	 * @return <code>true</code>, if the gate is open, otherwise <code>false</code>.
	 */
	public final synchronized boolean awaitTimeout(final long timeout) throws InterruptedException {
		// Waits at most once, so it may return false before the timeout. A timeout of 0 waits
		// until notified.
		if (!signaled) {
			wait(timeout);
		}
		return signaled;
	}

	/**
	 * Opens the gate and notifies all waiters to complete blocked operations.
	 */
	public final synchronized void open() {
		signaled = true;
		notifyAll();
	}

	/**
	 * Closes the gate and blocks all threads from proceeding.
	 */
	public final synchronized void close() {
		// No notify is needed, because waiters only wake for opening.
		signaled = false;
	}

	/**
	 * @return <code>true</code>, if the gate is open, otherwise <code>false</code>.
	 */
	public final synchronized boolean isOpen() {
		return signaled;
	}

}
