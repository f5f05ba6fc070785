package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// A list of news providers.
public class NewsProviderList {

    // All the news providers.
    private final List<NewsProvider> items;

    // The translation map between keys and description.
    private final Map<String, String> translations;

    // Constructs a new object.
    public NewsProviderList() {
        items = new ArrayList<NewsProvider>();
        translations = new HashMap<String, String>();
    }

    // Adds a new translation entry to the map.
    public void putTranslation(String key, String name) {
        // A later translation for the same key replaces the earlier one.
        translations.put(key, name);
    }

    // Gets the translation value by key.
    public String getTranslation(String key) {
        return translations.get(key);
    }

    // Adds a new provider to the list.
    public void addItem(NewsProvider item) {
        items.add(item);
    }

    // Finds the news provider by key or returns null if not found.
    public NewsProvider findItem(String key) {
        // Linear scan that returns the first provider with the key; the key must not be null.
        for (int i = 0;i<items.size();++i) {
            NewsProvider item = items.get(i);
            if (key.equals(item.getKey())) {
                return item;
            }
        }
        return null;
    }

    // Returns the number of the news providers in the list.
    public int getItemCount() {
        return items.size();
    }

    // Returns the provider by index.
    public NewsProvider getItem(int index) {
        return items.get(index);
    }

    // Returns an entry for each news provider accepted by the filter.
    public ArrayList<QuoteAlert> buildEntries(ItemFilter filter, String productId) {
        // Providers keep their list order. Each entry key joins the provider key and productId, so
        // "K1" and "P1" give "K1|P1".
        final ArrayList<QuoteAlert> list = new ArrayList<QuoteAlert>();
        for (int i = 0; i < getItemCount(); ++i) {
            NewsProvider item = getItem(i);
            if (filter.isActive(item.getKey())) {
                QuoteAlert entry = new QuoteAlert();
                entry.setMarket(item.getMarket());
                entry.setValue(item.getName());
                entry.setNote(item.getCategory());
                entry.setKey(item.getKey()+"|"+ productId);
                list.add(entry);
            }
        }
        return list;
    }

    // Returns an entry for the news provider with the given key.
    public QuoteAlert createEntry(String key, boolean recurring, String productId) {
        // The key must be in the list; otherwise provider stays null and the calls below throw
        // NullPointerException.
        NewsProvider provider = null;
        final List<NewsProvider> items = this.items;
        // The loop stops at the first provider whose key matches.
        for (int i = 0; i < items.size() && provider == null; ++i) {
            NewsProvider item = items.get(i);
            if (item.getKey().equals(key)) {
                provider = item;
            }
        }

        QuoteAlert entry = new QuoteAlert();
        entry.setRecurring(recurring);
        entry.setKey(provider.getKey() + "|" + productId);
        entry.setMarket(provider.getMarket());
        entry.setValue(provider.getName());
        entry.setNote(provider.getCategory());
        return entry;
    }
}
