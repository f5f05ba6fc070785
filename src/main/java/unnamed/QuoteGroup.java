/*
 * Describes one quote group: an id fixed at construction, display and behaviour settings, and two
 * separate quote stores. The table is a keyed list of item descriptors looked up by short code. It
 * is filled from codes through a lookup that skips the CodeMap base code, or copied from other
 * lists. Beside it sit plain visible and hidden lists of quote symbols, filled by addEntry
 * according to each quote's active flag or copied from a QuoteBook. needsUpdate reports whether a
 * provider, a position or a format has been set.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class QuoteGroup {

    private String tag;
    private String group;
    private String sourceUrl;
    private String description;
    private String label;
    private String category;
    private String note;
    private String caption;
    private String alias;
    private String prefix;
    private String sortKey;

    private FilterItem provider;
    private TextToken format;
    private ItemSection filter;

    private boolean enabled;
    private boolean hidden;
    private boolean expanded;
    private boolean locked;
    private boolean shared;
    private boolean custom;
    private boolean temporary;
    private boolean editable;
    private boolean updated;
    /**
     * Volatile, so a write from one thread is visible to reads on other threads.
     */
    private volatile boolean cancelled;
    private boolean autoUpdate;
    private boolean sortable;
    private boolean loaded;
    private boolean pinned;
    private boolean fromCache;
    private boolean dirty;
    /**
     * Starts at -1; needsUpdate treats any other value as configured.
     */
    private int position;
    private int limit;
    private int version;
    private long lastUpdateTime;
    /**
     * -1 means no expiry time. QuoteConfigSet applies currency rules only to groups with this
     * value.
     */
    private long expiryTime;

    private final String id;
    /**
     * Keyed by ItemRegistry.idExtractor, so findQuote, hasQuote and getQuoteIndex look descriptors
     * up by short code.
     */
    private final IndexedKeyedList<ItemDescriptor, Short> quoteMap;
    /**
     * Separate from quoteMap; changing one leaves the other as it is.
     */
    private List<QuoteSymbol> visibleQuotes;
    private List<QuoteSymbol> hiddenQuotes;

    /**
     * Besides the id and the two flags, a group starts enabled, auto-updating and sortable.
     * Position, limit, last update time and expiry time start at -1, and version starts at 0.
     */
    public QuoteGroup(String id, boolean temporary, boolean editable) {
        this.enabled = true;
        this.updated = false;
        this.cancelled = false;
        this.position = -1;
        this.limit = -1;
        this.autoUpdate = true;
        this.sortable = true;
        this.lastUpdateTime = -1L;
        this.expiryTime = -1L;
        this.loaded = false;
        this.version = 0;
        this.pinned = false;
        this.id = id;
        this.temporary = temporary;
        this.editable = editable;
        this.quoteMap = new IndexedKeyedList<>(ItemRegistry.idExtractor);
        this.visibleQuotes = new ArrayList<>();
        this.hiddenQuotes = new ArrayList<>();
    }

    public QuoteGroup() {
        // Leaves the id null. toString then returns null, and the display getters return null
        // unless a label or caption is set.
        this(null);
    }

    public QuoteGroup(String id) {
        // Neither temporary nor editable.
        this(id, false, false);
    }

    @Override
    public String toString() {
        return this.id;
    }

    // Falls back to the id when no label has been set.
    public String getDisplayLabel() {
        return this.label == null ? this.id : this.label;
    }

    /**
     * The custom name (caption) the user gave the group, or the id when there is none.
     */
    public String getDisplayName() {
        return this.caption == null ? this.id : this.caption;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ItemList<ItemDescriptor> getQuotesTable() {
        return this.quoteMap;
    }

    public ItemDescriptor getQuoteAt(int index) {
        // Indexed by position in the table, not by code.
        return this.quoteMap.get(index);
    }

    public void clearTable() {
        this.quoteMap.clear();
    }

    public Integer getQuoteIndex(short code) {
        // Null when no descriptor has this code.
        return this.quoteMap.indexOfKey(Short.valueOf(code));
    }

    public void putQuote(ItemDescriptor quote) {
        this.quoteMap.add(quote);
    }

    public void reindexQuotes() {
        this.quoteMap.rebuildIndex();
    }

    public ItemDescriptor findQuote(short code) {
        return this.quoteMap.getByKey(Short.valueOf(code));
    }

    public boolean hasQuote(short code) {
        return findQuote(code) != null;
    }

    public void addQuote(ItemDescriptor quote) {
        this.quoteMap.add(quote);
    }

    /**
     * Skips codes equal to the map's base code and codes the settings do not resolve; the table is
     * not cleared first. Example: for codes [base, 5, 9] where 9 resolves to null, only the
     * descriptor for 5 is added.
     */
    public void inflateQuotes(Collection<Short> codes, ViewSettings settings, CodeMap map) {
        for (Short code : codes) {
            short s = code.shortValue();
            if (s != map.getBaseCode()) {
                ItemDescriptor quote = settings.getItem(s);
                if (quote != null) {
                    this.quoteMap.add(quote);
                }
            }
        }
    }

    /**
     * Variant for an ItemLookup, used by refreshQuotes. Each code goes through inflateQuote, which
     * applies the same skipping rules.
     */
    private void inflateQuotes(Collection<Short> codes, ItemLookup settings, CodeMap map) {
        for (Short code : codes) {
            inflateQuote(code.shortValue(), settings, map);
        }
    }

    public void inflateQuote(short code, ItemLookup settings, CodeMap map) {
        if (code != map.getBaseCode()) {
            ItemDescriptor quote = settings.getItem(code);
            if (quote != null) {
                this.quoteMap.add(quote);
            }
        }
    }

    public void inflateQuotes(ItemList<ItemDescriptor> quotes, int limit) {
        // Copies the first min(limit, size) descriptors without clearing the table. A limit of 3
        // over 5 items copies 3, and a limit of 0 or -1 copies none.
        for (int i = 0; i < limit && i < quotes.size(); i++) {
            putQuote(quotes.get(i));
        }
    }

    public void refreshQuotes(Collection<Short> codes, ItemLookup settings, CodeMap map) {
        // Clearing first makes the table hold exactly the codes that resolve.
        clearTable();
        inflateQuotes(codes, settings, map);
    }

    public void storeQuotes(Iterable<ItemDescriptor> quotes) {
        clearTable();
        for (ItemDescriptor quote : quotes) {
            putQuote(quote);
        }
    }

    public void addEntry(QuoteSymbol quote) {
        // Active quotes go to the hidden list and inactive ones to visible, as in
        // QuoteBook.addQuote.
        if (quote.isActive()) {
            this.hiddenQuotes.add(quote);
        } else {
            this.visibleQuotes.add(quote);
        }
    }

    public List<QuoteSymbol> getVisibleQuotes() {
        // Returns the live list; QuoteConfigSet removes items from it in place.
        return this.visibleQuotes;
    }

    public List<QuoteSymbol> getHiddenQuotes() {
        return this.hiddenQuotes;
    }

    public void loadFromBook(QuoteBook book) {
        // Both lists are emptied even when book is null, so a null book leaves the group with no
        // quotes.
        this.visibleQuotes.clear();
        this.hiddenQuotes.clear();
        // Copies keep each list's order and ignore the quotes' active flags.
        if (book != null) {
            for (QuoteSymbol quote : book.getVisibleMap()) {
                this.visibleQuotes.add(quote);
            }
            for (QuoteSymbol quote : book.getHiddenMap()) {
                this.hiddenQuotes.add(quote);
            }
        }
    }

    public void insertEntries(int index, List<QuoteSymbol> quotes) {
        // Inserts before the item at index, so 0 puts the quotes at the front in the given order.
        this.visibleQuotes.addAll(index, quotes);
    }

    public void sortByKey(String key) {
        // Lists of zero or one quote are left as they are.
        if (this.visibleQuotes.size() > 1) {
            Collections.sort(this.visibleQuotes, new QuoteComparator(key));
        }
    }

    public FilterItem getProvider() {
        return this.provider;
    }

    public void setProvider(FilterItem provider) {
        this.provider = provider;
    }

    public TextToken getFormat() {
        return this.format;
    }

    public void setFormat(TextToken format) {
        this.format = format;
    }

    public String getId() {
        return this.id;
    }

    public boolean isEditable() {
        return this.editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public String getSourceUrl() {
        return this.sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isShared() {
        return this.shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean isTemporary() {
        return this.temporary;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

    public boolean isAutoUpdate() {
        return this.autoUpdate;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public String getCaption() {
        return this.caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getAlias() {
        return this.alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getPrefix() {
        return this.prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSortKey() {
        return this.sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public boolean isFromCache() {
        return this.fromCache;
    }

    public void setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public String getGroup() {
        return this.group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getCategory() {
        return this.category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isCustom() {
        return this.custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public String getNote() {
        return this.note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getLimit() {
        return this.limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public String getTag() {
        return this.tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isSortable() {
        return this.sortable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    public long getLastUpdateTime() {
        return this.lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public long getExpiryTime() {
        return this.expiryTime;
    }

    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public int getVersion() {
        return this.version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isPinned() {
        return this.pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public ItemSection getFilter() {
        return this.filter;
    }

    public void setFilter(ItemSection filter) {
        this.filter = filter;
    }

    public boolean isUpdated() {
        return this.updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean needsUpdate() {
        boolean configured = false;
        // configured is true when a provider is set or when position is anything but -1.
        if (this.provider == null && this.position == -1) {
            configured = false;
        } else {
            configured = true;
        }
        boolean customized = this.format != null;
        // Example: no provider, position -1 and no format gives false, while setting position to 0
        // alone gives true.
        if (configured || customized) {
            return true;
        }
        return false;
    }
}
