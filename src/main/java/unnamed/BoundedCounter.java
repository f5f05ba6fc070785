package unnamed;

/**
 * This is a thread safe counter with a target value. The gate is open while the count equals the target value and
 * closed otherwise.
 */
public final class BoundedCounter extends Gate {

	/**
	 * The gate is open exactly when count equals limit. The count is not clamped and may pass the
	 * limit in either direction.
	 */
	private final int limit;
	private int count;

	public BoundedCounter(final int initialValue, final int maxValue) {
		super(initialValue == maxValue);
		limit = maxValue;
		count = initialValue;
	}

	/**
	 * Increment the counter by the specified value. Note, that is is possible to specify a negative value to emulate
	 * decrement.
	 *
	 * @param value The value to add
	 * @return The new value of the counter.
	 */
	public synchronized int increment(final int value) {
		// Runs under this object's monitor, the same one Gate uses, so the count and the gate
		// state change together.
		count += value;
		updateGate();
		return count;
	}

	/**
	 * Decrements the counter by the specified value. Note, that is is possible to specify a negative value to emulate
	 * increment.
	 *
	 * @param value The value to subtract
	 * @return The new value of the counter.
	 */
	public synchronized int decrement(final int value) {
		count -= value;
		updateGate();
		return count;
	}

	private void updateGate() {
		if (count == limit) {
			open();
		} else {
			close();
		}
	}

}
