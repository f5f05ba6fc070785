package unnamed;

import java.util.Iterator;

/**
 * An {@link AbstractKeyedList} implementation that maps each item key to the item's integer index in the list.
 *
 * @param <ItemType>   The type of the elements wrapped by this list.
 * @param <MapKeyType> The type of the keys extracted from the items.
 */
public class IndexedKeyedList<ItemType, MapKeyType> extends AbstractKeyedList<ItemType, MapKeyType, Integer> {

	/**
	 * Invariant: keyIndex maps every item's key to that item's current position in items.
	 */
	public IndexedKeyedList(final KeyExtractor<ItemType, MapKeyType> keyExtractor) {
		super(keyExtractor);
	}

	public void addAll(final Iterable<ItemType> items) {
		insertAll(this.items.size(), items);
	}

	/**
	 * index may equal the size, which appends. offset is the 1-based input position used in error
	 * messages.
	 */
	public void insertAll(final int index, final Iterable<ItemType> itemz) {
		if (index > items.size() || index < 0) {
			throw new IndexOutOfBoundsException("The items cannot be added in the list starting from the position " + index + ".");
		}

		int offset = 0;
		int position = index;
		final Iterator<ItemType> iterator = itemz.iterator();

		while (iterator.hasNext()) {

			final ItemType item = iterator.next();
			offset++;

			if (item == null) {
				throw new NullPointerException("The item to add from the position " + offset + " cannot be null.");
			}

			final Integer existingIndex = indexOfKey(keyOf(item));
			if (existingIndex == null) {
				// Only newly inserted items advance position, so they stay contiguous from index.
				// Replacements keep their existing slot.
				items.add(position, item);
				reindexFrom(position);
				position++;
			} else {
				items.set(existingIndex, item);
			}

		}

		// One pass records again every position at or after index, since all of them may have
		// shifted.
		reindexFrom(index);
	}

	/**
	 * Inserts a new item in the list on the specified index. If the item already exists in the list, it is replaced.
	 * Note, that if that's the case, no additional re-indexing is needed.
	 * <p/>
	 * Adding an item with <code>null</code> key is not allowed.
	 *
	 * @param index The index to insert the item.
	 * @param item  The item to insert.
	 */
	public void insert(final int index, final ItemType item) {

		if (item == null) {
			throw new NullPointerException("The item to add in the list cannot be null.");
		}

		if (index > items.size() || index < 0) {
			throw new IndexOutOfBoundsException("The item cannot be added in the list on the position " + index + ".");
		}

		// An existing key is replaced in place, and the index argument is then ignored.
		final Integer existingIndex = indexOfKey(keyOf(item));

		if (existingIndex == null) {

			// add the item at the specified index
			items.add(index, item);

			// re-index list
			reindexFrom(index);

		} else {

			// update item
			items.set(existingIndex, item);

		}

	}

	@Override
	public void add(final ItemType item) {

		if (item == null) {
			throw new NullPointerException("The item to add in the list cannot be null.");
		}

		final MapKeyType key = keyOf(item);
		final Integer index = indexOfKey(key);

		if (index == null) {

			items.add(item);
			// Appending shifts nothing, so only the new key needs an entry.
			keyIndex.put(key, items.size() - 1);

		} else {

			items.set(index, item);

		}

	}

	@Override
	public final void rebuildIndex() {

		keyIndex.clear();

		// rebuild index from list
		for (int i = 0; i < items.size(); i++) {
			final MapKeyType key = keyOf(items.get(i));
			keyIndex.put(key, i);
		}
	}

	/** Internal method to remove the specified item after key extraction. */
	@Override
	protected final void detach(final ItemType item) {

		final MapKeyType key = keyOf(item);
		final Integer index = keyIndex.remove(key);

		if (index == null) {
			// Removing a key that is not present throws, and no item is removed.
			throw new IllegalArgumentException("The item to remove with the map key '" + key + "' does not exist in the map.");
		}

		// now remove item and re-index consecutive items
		items.remove(index.intValue());
		// Removal shifts later items left: removing position 2 of 5 moves the items at 3 and 4 to
		// 2 and 3.
		reindexFrom(index);
	}

	/** Internal method to detach an item from this list on the specified index. */
	@Override
	protected final ItemType detachAt(final int index) {

		final ItemType item = items.remove(index);
		final MapKeyType key = keyOf(item);
		keyIndex.remove(key);
		reindexFrom(index);

		return item;
	}

	/** Internal use only. Returns the index of the specified item in the list. */
	@Override
	protected final Integer indexOfItem(final ItemType item) {
		return indexOfKey(keyOf(item));
	}

	public Integer indexOfKey(final MapKeyType key) {
		if (key == null) {
			throw new NullPointerException("The item key to find its index in the list cannot be null.");
		}
		return keyIndex.get(key);
	}

	@Override
	protected final ItemType detachByKey(MapKeyType key) {
		final Integer index = indexOfKey(key);
		// Returns the item for the key without removing it, or null if the key is absent.
		return index != null ? get(index) : null;
	}

	private MapKeyType keyOf(final ItemType item) {
		final MapKeyType key = keyExtractor.extractKey(item);
		// Hashtable rejects null keys, so they are refused here with a clearer message.
		if (key == null) {
			throw new NullPointerException("The item key cannot be null.");
		}
		return key;
	}

	private void reindexFrom(int start) {
		for (int i = start; i < items.size(); i++) {
			final MapKeyType key = keyOf(items.get(i));
			keyIndex.put(key, i);
		}
	}

}
