/*
 * Maps an item to the key that a keyed list indexes it by.
 */
package unnamed;

public interface KeyExtractor<InputItemType, OutputAttributeType> {
	OutputAttributeType extractKey(InputItemType item);
}
