package unnamed;

/**
 * An item of a catalog message (type 26): an id and 4 texts.
 */
public class CatalogItemA {

	public final long itemId;
	public final String part1;
	public final String part2;
	public final String part3;
	public final String part4;

	public CatalogItemA(long itemId, String part1, String part2, String part3, String part4) {
		this.itemId = itemId;
		this.part1 = part1;
		this.part2 = part2;
		this.part3 = part3;
		this.part4 = part4;
	}
}
