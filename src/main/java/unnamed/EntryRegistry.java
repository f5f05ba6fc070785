/*
 * Keeps MarketItem entries in insertion order and looks one up by id with a linear scan. When ids
 * repeat the first match wins, and null comes back when nothing matches.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class EntryRegistry {

    private final List<MarketItem> entries = new ArrayList<MarketItem>();

    public EntryRegistry() {
        super();
    }

    public void addEntry(MarketItem entry) {
        entries.add(entry);
    }

    public List<MarketItem> getEntries() {
        return entries;
    }

    public MarketItem findEntry(int key) {
        for (MarketItem entry : entries) {
            if (entry.getId() == key) return entry;
        }
        return null;
    }

}
