package unnamed;

/**
 * Blocking, thread safe queue implementation.
 *
 * @param <ItemType> The type of the elements wrapped by this list.
 */
public final class BlockingQueue<ItemType> extends BlockingQueueBase<ItemType> {

	/**
	 * Inserts the specified element into the queue. If the queue is closed, nothing happens.
	 *
	 * @return <code>true</code>, if the item was added, otherwise <code>false</code>.
	 */
	public boolean offer(final ItemType item) {

		// null is rejected because take returns null to signal a closed, empty queue.
		if (item == null) {
			throw new NullPointerException("The item to push in the queue cannot be null.");
		}

		synchronized (items) {
			if (isAccepting()) {
				items.add(item);
				size++;
				// Exactly one item was added, so waking a single taker is enough.
				items.notify();
				return true;
			}
			return false;
		}
	}

	/**
	 * Blocks the calling thread until there is an item in the queue or the queue is closed.
	 *
	 * @return The first element of the queue or <code>null</code>, if the queue was closed while empty.
	 */
	public ItemType take() throws InterruptedException {

		synchronized (items) {

			while (isAccepting() && items.isEmpty()) {
				items.wait();
			}

			// After closing, remaining items are still handed out while open is true. null is
			// returned only once the queue is empty.
			if (open && !items.isEmpty()) {
				size--;
				return items.removeFirst();
			}
			return null;

		}

	}

}
