package unnamed;

/**
 * This class is a simple container that can wrap around any object such as in threads, blocks, methods, etc.
 *
 * @param <ItemType> Generic wrapper token type.
 */
public class Holder<ItemType> {

	/**
	 * Not synchronized. Threads sharing a holder must lock externally, as ExclusiveTask does on
	 * the holder itself.
	 */
	private ItemType value;

	public Holder(final ItemType initialValue) {
		value = initialValue;
	}

	public ItemType getValue() {
		return value;
	}

	public void setValue(final ItemType value) {
		this.value = value;
	}
}
