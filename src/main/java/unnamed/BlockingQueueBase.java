package unnamed;

import java.util.LinkedList;

/**
 * Base class of the blocked thread safe queue implementation with different signaling behavior when the queue is closed.
 *
 * @param <ItemType> The type of the elements wrapped by this list.
 */
abstract class BlockingQueueBase<ItemType> {

	/**
	 * The items monitor guards items, closed, open and size. Blocked takers also wait on it.
	 */
	protected final LinkedList<ItemType> items = new LinkedList<ItemType>();
	protected boolean closed = false;
	protected boolean open = true;
	protected int size = 0;

	public final int getSize() {
		synchronized (items) {
			return size;
		}
	}

	/**
	 * Closes the queue indefinitely. When closed, offering items has no effect. This is a one-time action, and cannot
	 * be reverted.
	 */
	public final void close() {
		// notifyAll wakes every blocked take, so each can return once the queue stops accepting
		// items.
		synchronized (items) {
			signalClosed();
		}
	}

	/**
	 * Helper method to check whether this queue is open and not closed.
	 */
	protected final boolean isAccepting() {
		return open && !closed;
	}

	/**
	 * Marks the queue as closed and wakes all waiting threads. The caller must own the <code>items</code> lock.
	 */
	private void signalClosed() {
		closed = true;
		items.notifyAll();
	}

}
