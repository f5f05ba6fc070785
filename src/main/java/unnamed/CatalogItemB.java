package unnamed;

/**
 * An item of a catalog message (type 26): an id and 3 texts.
 */
public class CatalogItemB {

	public final long itemId;
	public final String part1;
	public final String part2;
	public final String part3;

	public CatalogItemB(long itemId, String part1, String part2, String part3) {
		this.itemId = itemId;
		this.part1 = part1;
		this.part2 = part2;
		this.part3 = part3;
	}
}
