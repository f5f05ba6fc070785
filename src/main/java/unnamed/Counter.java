/*
 * Integer accumulator; add applies a delta and returns the new total under the object lock.
 */
package unnamed;

public class Counter {
	
	private int value;
	
	public Counter(final int value) {
		this.value = value;
	}
	
	public synchronized int add(final int i) {
		value += i;
		return value;
	}

}
