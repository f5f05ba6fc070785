/*
 * Keeps an ordered list of QuoteProvider entries, matched by getName(), and brings it in line with
 * a downloaded ID-to-name map.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QuoteListRegistry {

    private final List<QuoteProvider> lists = new ArrayList<QuoteProvider>();

    public void updateLists(
            Map<String, String> lists, boolean enabled, String pageId, String sectionKey, ItemLookup context2, CodeMap context) {
        // Null means the download failed, and the current lists are kept as they are.
        if (lists == null) {
            return;
        }

        Set<Map.Entry<String, String>> entrySet = lists.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            String id = entry.getKey();
            String name = entry.getValue();
            boolean found = false;
            // Existing lists are matched by comparing getName() with the map key. A match keeps
            // the existing object, so a changed name in the map is not applied.
            for (int i = 0; i < this.lists.size() && !found; i++) {
                QuoteProvider item = this.lists.get(i);
                if (item.getName().equals(id)) {
                    found = true;
                }
            }

            if (!found) {
                QuoteProvider newList = new QuoteProvider(id, enabled, name);
                this.lists.add(newList);
            }
        }

        // Runs backwards so that removing an entry does not shift the ones still to be checked.
        // Example: lists [a, b] and map {b, c} become [b, c] after the add pass and the removal
        // pass.
        for (int i = this.lists.size() - 1; i >= 0; i--) {
            QuoteProvider existingList = this.lists.get(i);
            String id = existingList.getName();
            if (!lists.containsKey(id)) {
                this.lists.remove(i);
            }
        }
    }

    public List<QuoteProvider> getLists() {
        return this.lists;
    }

    /**
     * Ignores a list whose getName() is already present, so the first one stays.
     */
    public void addList(QuoteProvider list) {
        for (int i = 0; i < this.lists.size(); i++) {
            String name = this.lists.get(i).getName();

            if (name.equals(list.getName())) {
                // name already exists
                return;
            }
        }

        this.lists.add(list);
    }

    public QuoteProvider findList(String id) {
        for (int i = 0; i < this.lists.size(); i++) {
            QuoteProvider testList = this.lists.get(i);
            if (id.equals(testList.getName())) {
                return testList;
            }
        }

        return null;
    }
}
