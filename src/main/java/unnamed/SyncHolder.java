package unnamed;

/**
 * This utility class wraps a value in a thread safe object to enable inter communication between several threads.
 *
 * @param <ItemType> Generic wrapper token type.
 */
public class SyncHolder<ItemType> {

	/**
	 * Both accessors share the instance monitor, so a set is visible to later gets. A get followed
	 * by a set is not atomic.
	 */
	private ItemType value;

	public SyncHolder(final ItemType initialValue) {
		value = initialValue;
	}

	public synchronized ItemType getValue() {
		return value;
	}

	public synchronized void setValue(final ItemType value) {
		this.value = value;
	}
}
