/*
 * Collects Integer values under an int key that is fixed at construction, keeping insertion order
 * and duplicates. AlertConfig stores these as its groups, and getValues returns the live list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class ValueList {

    private final int key;
    private final List<Integer> values;

    public ValueList(int key) {
        super();
        this.key = key;
        this.values = new ArrayList<Integer>();
    }

    public int getKey() {
        return key;
    }

    public void addValue(int value) {
        values.add(value);
    }

    public List<Integer> getValues() {
        return values;
    }

}
