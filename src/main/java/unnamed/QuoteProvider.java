/*
 * Represents a provider that holds an ordered list of online quote lists, plus an enabled flag and
 * an ID fixed at construction and a name that can be changed later.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class QuoteProvider {

    private List<OnlineQuoteList> items;

    private final boolean enabled;

    private final String id;

    private String name;

    public QuoteProvider(String name, boolean enabled, String id) {
        this.enabled = enabled;
        this.name = name;
        this.id = id;
        this.items = new ArrayList<OnlineQuoteList>();
    }

    /**
     * Each item is a new group owned by this provider, whose quote list takes quoteKey as its
     * currency. Items keep insertion order.
     */
    public OnlineQuoteList addItem(String key, String description, ItemLookup itemLookup, CodeMap providerMap,
                                   String quoteKey) {

        final OnlineQuoteList group = new OnlineQuoteList(this, key, description, itemLookup, providerMap);
        // The currency is set before the list is appended, so a list reached through getItems
        // already carries it.
        group.getChanges().setCurrency(quoteKey);
        items.add(group);
        return group;
    }

    /**
     * Returns the live list rather than a copy, so changes made through it affect this provider.
     */
    public List<OnlineQuoteList> getItems() {
        return items;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }
}
