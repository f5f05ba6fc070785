package unnamed;

import java.util.ArrayList;
import java.util.List;

public class QuoteProvider {

    private List<QuoteListGroup2> items;

    private final boolean enabled;

    private final String id;

    private String name;

    public QuoteProvider(String name, boolean enabled, String id) {
        this.enabled = enabled;
        this.name = name;
        this.id = id;
        this.items = new ArrayList<QuoteListGroup2>();
    }

    /**
     * Each item is a new group owned by this provider, whose quote list takes quoteKey as its
     * currency. Items keep insertion order.
     */
    public QuoteListGroup2 addItem(String key, String description, ItemLookup itemLookup, CodeMap providerMap,
                                   String quoteKey) {

        final QuoteListGroup2 group = new QuoteListGroup2(this, key, description, itemLookup, providerMap);
        group.getChanges().setCurrency(quoteKey);
        items.add(group);
        return group;
    }

    /**
     * The live list, so changes made by callers affect this provider.
     */
    public List<QuoteListGroup2> getItems() {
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
