/*
 * Named map from integer index to label. It is a Hashtable, so putEntry rejects null labels, and a
 * repeated index replaces the earlier label.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Map;

public class NameTable {

    private final String name;
    private final Map<Integer, String> entries;

    public NameTable(String tableName) {
        this.name = tableName;
        this.entries = new Hashtable<Integer, String>();
    }

    public String getName() {
        return name;
    }

    public void putEntry(int index, String label) {
        entries.put(index, label);
    }

    public Map<Integer, String> getEntries() {
        return entries;
    }
}
