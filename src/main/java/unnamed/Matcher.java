/*
 * Tests an item against a value; find returns the first item that matches.
 */
package unnamed;

public interface Matcher<ItemType, MatchingValueType> {
	boolean matches(ItemType item, MatchingValueType value);
}
