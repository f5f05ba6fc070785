/*
 * Ordered, growable list of KeyValue entries; getEntries returns the same live list that addEntry
 * appends to.
 */
package unnamed;

import java.util.ArrayList;

public class EntryList {

    public EntryList() {
        entries = new ArrayList<KeyValue>();
    }

    private ArrayList<KeyValue> entries;

    public void addEntry(KeyValue entry) {
        entries.add(entry);
    }

    public ArrayList<KeyValue> getEntries() {
        return entries;
    }
}
