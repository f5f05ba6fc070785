package unnamed;

/**
 * Thread safe task that a worker thread can run. Once the task has finished, further runs are skipped.
 */
public abstract class ExclusiveTask implements Runnable, Task {

	/**
	 * null means not yet run, true means running and false means finished. The holder is also the
	 * lock and the wait monitor.
	 */
	private final Holder<Boolean> holder;

	protected ExclusiveTask() {
		holder = new Holder<Boolean>(null);
	}

	@Override
	public final void run() {

		synchronized (holder) {
			final Boolean result = holder.getValue();
			if (result == null) {
				holder.setValue(true);
			} else {
				return;
			}
		}

		try {
			execute();
		} finally {
			// In finally, so waiters are released even when execute throws.
			finish();
		}

	}

	/**
	 * Marks the task as finished and wakes all waiting threads. This method does not interrupt a running job.
	 */
	public final void finish() {
		synchronized (holder) {
			holder.setValue(false);
			holder.notifyAll();
		}
	}

	@Override
	public final boolean isRunning() {
		synchronized (holder) {
			return isActive();
		}
	}

	/**
	 * When a task is in "running" state, this method blocks (waits) until the task finishes (idle state).
	 *
	 * @param timeout The timeout to wait
	 * @return <code>true</code>, if the task is still running after waiting, otherwise <code>false</code>.
	 */
	public final boolean awaitFinish(final long timeout) throws InterruptedException {
		synchronized (holder) {
			if (isActive()) {
				// Waits once, and returns true if the task is still running after the timeout or
				// an early wakeup. A timeout of 0 waits until notified.
				holder.wait(timeout);
				return isActive();
			} else {
				return false;
			}
		}
	}

	/**
	 * Allows a task to notify all waiting threads.
	 */
	protected final void notifyWaiters() {
		synchronized (holder) {
			holder.notifyAll();
		}
	}

	private boolean isActive() {
		final Boolean result = holder.getValue();
		// A task not yet started counts as not running.
		return result != null ? result : false;
	}

	protected abstract void execute();

}
