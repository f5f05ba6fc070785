/*
 * Single-method lookup of an ItemDescriptor by a short key.
 */
package unnamed;

public interface ItemLookup {
    ItemDescriptor getItem(short digest);
}
