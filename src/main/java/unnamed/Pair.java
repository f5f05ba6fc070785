/*
 * Mutable key and value pair. The no-argument constructor leaves both null, and either can be
 * replaced through its setter.
 */
package unnamed;

public class Pair<KeyType, ValueType> {

	private KeyType key;
	private ValueType value;

	public Pair() {
		this(null, null);
	}

	public Pair(final KeyType key, final ValueType value) {
		this.key = key;
		this.value = value;
	}

	public KeyType getKey() {
		return key;
	}

	public void setKey(KeyType key) {
		this.key = key;
	}

	public ValueType getValue() {
		return value;
	}

	public void setValue(ValueType value) {
		this.value = value;
	}

}
