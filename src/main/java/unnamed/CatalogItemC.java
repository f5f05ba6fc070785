package unnamed;

/**
 * An item of a catalog message (type 26): an id and 2 texts.
 */
public class CatalogItemC {

	public final long itemId;
	public final String part1;
	public final String part2;

	public CatalogItemC(long itemId, String part1, String part2) {
		this.itemId = itemId;
		this.part1 = part1;
		this.part2 = part2;
	}
}
