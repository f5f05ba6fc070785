package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Abstract class with an internal map used as a fast look up store for items based on a method that extracts a key from
 * the item instance. This implementation allows appending items in the list, using that method to extract the actual
 * key to do an association in <code>O(1)</code> time. <code>Null</code> elements are not allowed either as wrapped
 * items or specified keys extracted from same wrapped items.
 *
 * @param <ItemType> The type of the elements wrapped by this list.
 */
public abstract class AbstractKeyedList<ItemType, MapKeyType, MapValueType> implements ItemList<ItemType> {

	/**
	 * items holds the order. keyIndex is a lookup derived from it, which subclasses must keep in
	 * step after every change.
	 */
	protected final KeyExtractor<ItemType, MapKeyType> keyExtractor;
	protected final List<ItemType> items;
	protected final Map<MapKeyType, MapValueType> keyIndex;

	protected AbstractKeyedList(final KeyExtractor<ItemType, MapKeyType> keyExtractor) {
		this.keyExtractor = keyExtractor;
		items = new ArrayList<ItemType>();
		// Hashtable rejects null keys and values, which matches the no-null rule for keys.
		keyIndex = new Hashtable<MapKeyType, MapValueType>();
	}

	// public methods

	/**
	 * Returns the first item that matches the specified condition. If no item can be found, returns <code>null</code>.
	 */
	public final <MatchingValueType> ItemType find(final Matcher<ItemType, MatchingValueType> matcher, final MatchingValueType value) {

		// Linear scan, O(n), visiting items in list order.
		for (int i = 0; i < items.size(); i++) {

			final ItemType item = items.get(i);

			if (matcher.matches(item, value)) {
				return item;
			}

		}

		return null;

	}

	// interface implementation

	@Override
	public final int size() {
		return items.size();
	}

	@Override
	public final ItemType get(int index) {
		if (index < 0 || index >= items.size()) {
			throw new IndexOutOfBoundsException("There is no available item on position " + index + ".");
		}
		return items.get(index);
	}

	@Override
	public final ItemType removeAt(final int index) {
		// Bounds are checked here, so detachAt implementations may assume a valid index.
		if (index < 0 || index >= items.size()) {
			throw new IndexOutOfBoundsException("There is no available item on position " + index + ".");
		}
		return detachAt(index);
	}

	@Override
	public Iterator<ItemType> iterator() {
		return new ItemIterator();
	}

	@Override
	public final void clear() {
		keyIndex.clear();
		items.clear();
	}

	/**
	 * Throws if item is null, or, in IndexedKeyedList, if its key is absent.
	 */
	public final void remove(final ItemType item) {
		if (item == null) {
			throw new NullPointerException("The item to remove from the list cannot be null.");
		}
		detach(item);
	}

	public final Integer indexOf(final ItemType item) {
		if (item == null) {
			throw new NullPointerException("The item to find its index from the list cannot be null.");
		}
		return indexOfItem(item);
	}

	public ItemType getByKey(final MapKeyType key) {
		if (key == null) {
			throw new NullPointerException("The item key to find the item from the list cannot be null.");
		}
		return detachByKey(key);
	}

	public final void sort(final Comparator<ItemType> comparator) {
		// Zero or one item needs no sort. Otherwise positions change, so the index is rebuilt.
		if (items.size() > 1) {
			Collections.sort(items, comparator);
			rebuildIndex();
		}
	}

	public abstract void rebuildIndex();

	/** Internal method to detach an item from this list on the specified index. */
	protected abstract ItemType detachAt(int index);

	protected abstract void detach(final ItemType item);

	// internal methods

	protected abstract Integer indexOfItem(final ItemType item);

	protected abstract ItemType detachByKey(MapKeyType key);

	// internal classes

	/**
	 * An iterator of the items in item list object. This iterator is fail-fast, which that at any time while using the
	 * iterator, if the size of the underlying list is modified outside the iterator, a {@link
	 * java.util.ConcurrentModificationException} is thrown. However, items can be replaces in the underlying list and
	 * the iterator is not responsible of such errors at runtime.
	 */
	class ItemIterator implements Iterator<ItemType> {

		/**
		 * cursor is the position of the next item, and cursor - 1 is the last one returned.
		 */
		private int cursor = 0;
		private int expectedSize;

		public ItemIterator() {
			expectedSize = AbstractKeyedList.this.size();
		}

		@Override
		public boolean hasNext() {
			// Does not check for modification; only next and remove do.
			return cursor < AbstractKeyedList.this.size();
		}

		@Override
		public ItemType next() {

			checkNotModified();

			if (cursor >= AbstractKeyedList.this.size()) {
				throw new NoSuchElementException();
			}

			ItemType item = AbstractKeyedList.this.get(cursor);
			cursor++;
			return item;

		}

		@Override
		public void remove() {

			// Before the first next there is no returned item to remove.
			if (cursor <= 0) {
				throw new IllegalStateException();
			}

			checkNotModified();

			try {

				AbstractKeyedList.this.removeAt(cursor - 1);
				// Stepping back keeps the item that slid into the removed slot from being skipped.
				// expectedSize is refreshed so the iterator's own removal is not seen as
				// concurrent.
				cursor--;
				expectedSize = AbstractKeyedList.this.size();

			} catch (final IndexOutOfBoundsException e) {
				// The slot vanished because the list shrank through an outside change.
				throw new ConcurrentModificationException();
			}

		}

		/**
		 * Ensures that the underlying list is not modified during iteration
		 */
		private final void checkNotModified() {
			// Only size changes are detected; replacing an item in place goes unnoticed.
			if (AbstractKeyedList.this.size() != expectedSize) {
				throw new ConcurrentModificationException();
			}
		}

	}

}
