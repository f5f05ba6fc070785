/*
 * Persists constituent lists through SavedListStore, using a fixed prefix plus the instrument
 * name, and rebuilds them as a collection.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public class UserConstituentStore extends SavedListStore {

    public UserConstituentStore (Context context, String insName) {
        super(context, insName,"user_instrument_constituents_");
    }

    /**
     * Adds one list per saved entry, in stored order. Each list uses the entry's id, name and
     * column ids, and they all share the same sources, lookup and field map.
     */
    public ConstituentListCollection loadConstituents(String liveSource, String historySource,
                                                      ItemLookup lookup, CodeMap map) {
        List<SavedEntry> entries = loadEntries();
        ConstituentListCollection result = new ConstituentListCollection();
        for (int index = 0; index < entries.size(); ++index) {
            SavedEntry entry = entries.get(index);
            result.addList(entry.getId(), entry.getName(), entry.getColumnIds(),
                liveSource, historySource, lookup, map
            );
        }
        return result;
    }

    /**
     * The key under which the entries are kept in the store.
     */
    @Override
    protected String getStoreKey () {
        return "instrumentSymbols";
    }
}
