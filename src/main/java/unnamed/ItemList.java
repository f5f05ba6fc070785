package unnamed;

/**
 * Basic object list interface to support adding new objects in the list, in order to use {@link #iterator()}.
 * Implementations may vary with regards implementation behaviour, of which mapping elements for fast look up at the
 * cost of increasing redundancy and memory consumption may be a factor.
 *
 * @param <ItemType> The type of the elements wrapped by this list.
 */
public interface ItemList<ItemType> extends Iterable<ItemType> {
	/**
	 * Duplicate handling is left to implementations. IndexedKeyedList replaces an item whose key
	 * is already present.
	 */
	void add(final ItemType item);

	int size();

	ItemType get(final int index);

	ItemType removeAt(final int index);

	void clear();
}
