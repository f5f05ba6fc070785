package unnamed;

/**
 * Runnables that carry the arguments of the work they run, so that the work can be posted to a
 * handler.
 */
public final class ArgRunnables {

	private ArgRunnables() {
	}

	/**
	 * Runs execute with the argument given at construction.
	 */
	public abstract static class OneArgRunnable<A> implements Runnable {
		private final A arg;

		public OneArgRunnable(A arg) {
			this.arg = arg;
		}

		protected abstract void execute(A arg);

		@Override
		public void run() {
			execute(arg);
		}
	}

	/**
	 * Runs execute with the two arguments given at construction.
	 */
	public abstract static class TwoArgRunnable<A, B> implements Runnable {
		private final A arg1;
		private final B arg2;

		public TwoArgRunnable(A arg1, B arg2) {
			this.arg1 = arg1;
			this.arg2 = arg2;
		}

		protected abstract void execute(A arg1, B arg2);

		@Override
		public void run() {
			execute(arg1, arg2);
		}
	}
}
