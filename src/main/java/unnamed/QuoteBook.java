/*
 * Holds one currency and two keyed lists of quotes, visible and hidden, both indexed by type id. A
 * quote's active flag decides its list: addQuote and removeQuote send active quotes to the hidden
 * list and inactive ones to the visible list. Lookups search the visible list first and then the
 * hidden one. addMissing and mergeFrom combine two books: the first adds quotes this book lacks,
 * and the second moves quotes between lists to match another book's flags.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class QuoteBook {

    /**
     * Keys both lists by getTypeId, so getVisibleByKey, getHiddenByKey and getQuoteByKey look
     * quotes up by type id.
     */
    public static final KeyExtractor<QuoteSymbol, Integer> INDEX_KEY = new KeyExtractor<QuoteSymbol, Integer>() {

        @Override
        public Integer extractKey(QuoteSymbol item) {
            return item.getTypeId();
        }

    };

    private final IndexedKeyedList<QuoteSymbol, Integer> visibleMap;
    private final IndexedKeyedList<QuoteSymbol, Integer> hiddenMap;
    private String currency;

    public QuoteBook() {
        this.visibleMap = new IndexedKeyedList<QuoteSymbol, Integer>(QuoteBook.INDEX_KEY);
        this.hiddenMap = new IndexedKeyedList<QuoteSymbol, Integer>(QuoteBook.INDEX_KEY);
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrency() {
        return this.currency;
    }

    public QuoteSymbol getVisibleByKey(int key) {
        return this.visibleMap.getByKey(Integer.valueOf(key));
    }

    public QuoteSymbol getHiddenByKey(int key) {
        return this.hiddenMap.getByKey(Integer.valueOf(key));
    }

    public void clearVisible() {
        this.visibleMap.clear();
    }

    public void clearHidden() {
        this.hiddenMap.clear();
    }

    public ItemList<QuoteSymbol> getHiddenMap() {
        return this.hiddenMap;
    }

    public ItemList<QuoteSymbol> getVisibleMap() {
        return this.visibleMap;
    }

    public final void sortVisible(Comparator<QuoteSymbol> c) {
        this.visibleMap.sort(c);
    }

    public void addVisible(QuoteSymbol value) {
        this.visibleMap.add(value);
    }

    public void insertVisible(int index, QuoteSymbol value) {
        this.visibleMap.insert(index, value);
    }

    public void insertAllVisible(int index, List<QuoteSymbol> values) {
        this.visibleMap.insertAll(index, values);
    }

    public void insertAllHidden(int index, List<QuoteSymbol> values) {
        this.hiddenMap.insertAll(index, values);
    }

    public int countVisible() {
        return this.visibleMap.size();
    }

    public int countHidden() {
        return this.hiddenMap.size();
    }

    public void sortVisibleBy(String key) {
        // Sorts only the visible list; the hidden list keeps its order.
        QuoteComparator cc = new QuoteComparator(key);
        this.visibleMap.sort(cc);
    }

    public QuoteSymbol getQuoteByKey(int key) {
        QuoteSymbol quoteSymbol = this.visibleMap.getByKey(Integer.valueOf(key));
        // The visible quote wins when both lists hold the key.
        return quoteSymbol == null ? this.hiddenMap.getByKey(Integer.valueOf(key)) : quoteSymbol;
    }

    public int indexOfQuote(QuoteSymbol quoteSymbol) {
        // indexOf gives null when the quote is absent. A hidden hit returns a position in the
        // hidden list, so the number alone does not say which list it came from.
        Integer index = this.visibleMap.indexOf(quoteSymbol);
        if (index == null) {
            index = this.hiddenMap.indexOf(quoteSymbol);
        }
        return index == null ? -1 : index.intValue();
    }

    public QuoteSymbol getVisibleAt(int index) {
        return this.visibleMap.get(index);
    }

    public QuoteSymbol getHiddenAt(int index) {
        return this.hiddenMap.get(index);
    }

    /**
     * A symbol-key match returns at once. Otherwise the last name match wins, and because hidden
     * is scanned after visible, a hidden name match replaces a visible one. Example: visible holds
     * A (key X, name N) and hidden holds B (key Y, name N). findQuote(Z, N) returns B, while
     * findQuote(X, N) returns A.
     */
    public QuoteSymbol findQuote(String symbolKey, String name) {
        QuoteSymbol nameMatch = null;
        for (int i = 0; i < this.visibleMap.size(); i++) {
            QuoteSymbol quote = this.visibleMap.get(i);
            if (quote.getSymbolKey().equals(symbolKey)) {
                return quote;
            }
            if (quote.getName().equals(name)) {
                nameMatch = quote;
            }
        }
        for (int i = 0; i < this.hiddenMap.size(); i++) {
            QuoteSymbol quote = this.hiddenMap.get(i);
            if (quote.getSymbolKey().equals(symbolKey)) {
                return quote;
            }
            if (quote.getName().equals(name)) {
                nameMatch = quote;
            }
        }
        return nameMatch;
    }

    public void addQuote(QuoteSymbol quote) {
        // Active quotes go to the hidden list and inactive ones to the visible list.
        if (quote.isActive()) {
            this.hiddenMap.add(quote);
        } else {
            this.visibleMap.add(quote);
        }
    }

    public void removeQuote(QuoteSymbol quote) {
        // Uses the quote's current flag, so the flag must still match the list the quote is in
        // when this runs.
        if (quote.isActive()) {
            this.hiddenMap.remove(quote);
        } else {
            this.visibleMap.remove(quote);
        }
    }

    public QuoteSymbol findByName(String name) {
        Matcher<QuoteSymbol, String> m = new Matcher<QuoteSymbol, String>() {
            @Override
            public boolean matches(QuoteSymbol item, String key) {
                return item.getName().equals(key);
            }
        };
        return findMatching(m, name);
    }

    public QuoteSymbol findBySymbol(String symbol) {
        Matcher<QuoteSymbol, String> m = new Matcher<QuoteSymbol, String>() {

            @Override
            public boolean matches(QuoteSymbol item, String key) {
                return item.getSymbolKey().equals(key);
            }

        };
        return findMatching(m, symbol);
    }

    public void addMissing(QuoteBook newMap) {
        addMissingQuotes(newMap.getVisibleMap());
        addMissingQuotes(newMap.getHiddenMap());
    }

    /**
     * Appends to whatever each list already holds; neither list is cleared first.
     */
    public void setAll(Iterable<QuoteSymbol> visible, Iterable<QuoteSymbol> hidden) {
        this.visibleMap.addAll(visible);
        this.hiddenMap.addAll(hidden);
    }

    private void addMissingQuotes(ItemList<QuoteSymbol> list) {
        for (QuoteSymbol q : list) {
            // A quote counts as present when findQuote matches it by symbol key or by name. A new
            // quote sharing only a name with an existing one is therefore skipped.
            QuoteSymbol entry = findQuote(q.getSymbolKey(), q.getName());
            if (entry == null) {
                addQuote(q);
            }
        }
    }

    public void mergeFrom(QuoteBook mergeFrom) {
        // Visible quotes whose counterpart in mergeFrom is active move to hidden, then hidden
        // quotes whose counterpart is inactive move to visible. The second pass skips quotes moved
        // by the first, since their counterparts are active.
        relocateMatching(mergeFrom, this.visibleMap, true);
        relocateMatching(mergeFrom, this.hiddenMap, false);
    }

    private void relocateMatching(QuoteBook mergeFrom, ItemList<QuoteSymbol> list, boolean active) {
        List<QuoteSymbol> matching = new ArrayList<QuoteSymbol>();
        // Matches are collected first and moved afterwards, so the list is not changed while it is
        // being iterated.
        for (QuoteSymbol quote : list) {
            QuoteSymbol entry = mergeFrom.findQuote(quote.getSymbolKey(), quote.getName());
            if (entry != null && entry.isActive() == active) {
                matching.add(quote);
            }
        }
        for (int i = 0; i < matching.size(); i++) {
            QuoteSymbol quote = matching.get(i);
            // Removal must come before setActive, because removeQuote picks the list from the
            // current flag.
            removeQuote(quote);
            quote.setActive(active);
            addQuote(quote);
        }
    }

    private QuoteSymbol findMatching(Matcher<QuoteSymbol, String> m, String key) {
        // Visible first; the hidden list is searched only when nothing visible matches.
        QuoteSymbol q = this.visibleMap.find(m, key);
        if (q == null) {
            q = this.hiddenMap.find(m, key);
        }
        return q;
    }

}
