/*
 * A quote symbol with a name, a symbol and exchange split out of a "symbol|exchange" key, a
 * display name, sort fields, a decimals count and a short-keyed attribute map. Each instance draws
 * its typeId from the given QuoteSource once, when it is built. The attribute map is created
 * lazily and round-trips through a "key:value|key:value" text form. SORT_ORDER orders symbols by
 * sort group, then by name.
 */
package unnamed;

import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public class QuoteSymbol {

    private final int typeId;

    private String displayName;

    private Map<Short, String> attributes;

    private String name;

    private String symbol;

    private String exchange;

    private int sortGroup;

    private String legacyName;

    private int sortIndex;

    private boolean active;

    private final int priority;

    private int decimals;

    /**
     * Sort group 4 comes before every other group, so a group-4 "Zeta" precedes a group-0 "Alpha".
     * All other cases, including two group-4 symbols, fall back to a case-insensitive name
     * comparison, which needs both names to be non-null.
     */
    public static final Comparator<QuoteSymbol> SORT_ORDER = new Comparator<QuoteSymbol>() {
        @Override
        public int compare(final QuoteSymbol symbol1, final QuoteSymbol symbol2) {
            if (symbol1.getSortGroup() == 4 && symbol2.getSortGroup() != 4) return -1;
            if (symbol2.getSortGroup() == 4 && symbol1.getSortGroup() != 4) return +1;
            return symbol1.getName().compareToIgnoreCase(symbol2.getName());
        }
    };

    /**
     * Each construction uses one nextValue from the context. Priority is final, so it stays -1 for
     * every instance built here, while sortIndex and decimals also start at -1.
     */
    public QuoteSymbol(final String name, final QuoteSource context) {
        this.name = name;
        this.typeId = context.nextValue();
        this.active = true;
        this.sortIndex = -1;
        this.priority = -1;
        this.sortGroup = 0;
        this.decimals = -1;
    }

    public QuoteSymbol(final String symbolKey,
                       final String name, final QuoteSource context) {
        this(name, context);
        setSymbolAndExchange(symbolKey);
    }

    /**
     * Builds the same "symbol|exchange" form that getSymbolKey returns and setSymbolAndExchange
     * splits.
     */
    public static String joinSymbolKey(final String symbol, final String exchange) {
        return symbol + "|" +exchange;
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName()+"[name="+name+"]";
    }

    public Map<Short, String> getAttributes() {
        ensureAttributes();
        return attributes;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getSymbolKey() {
        // A null symbol or exchange shows up as the text "null" in the key.
        return symbol + "|" + exchange;
    }

    /**
     * The name is filled from the symbol only when StringUtils.isBlank reports it blank; an
     * existing name is kept.
     */
    public void setSymbol(final String symbol) {
        this.symbol = symbol;
        if (StringUtils.isBlank(this.name)) {
            this.name = symbol;
        }
    }

    /**
     * Splits at the last "|", so "AB|C|X" gives symbol "AB|C" and exchange "X". A key with no "|"
     * makes lastIndexOf return -1, and substring then throws StringIndexOutOfBoundsException.
     */
    public void setSymbolAndExchange(String mnemonic) {
        if (mnemonic == null) throw new NullPointerException("The quote symbol key cannot be null.");
        int i = mnemonic.lastIndexOf('|');
        symbol = mnemonic.substring(0,i);
        exchange = mnemonic.substring(i+1);
    }

    /**
     * Requires the symbol to be set; a null symbol throws a NullPointerException.
     */
    public boolean isSymbolEmpty() {
        return symbol.trim().length() == 0;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getExchange() {
        return exchange;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public int getSortGroup() {
        return sortGroup;
    }

    public void setSortGroup(int sortGroup) {
        this.sortGroup = sortGroup;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getDecimals() {
        return decimals;
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    @Deprecated
    public String getLegacyName() {
        return legacyName;
    }

    @Deprecated
    public void setLegacyName(String legacyName) {
        this.legacyName = legacyName;
    }

    /**
     * Produces text such as "3:foo|7:bar" with no trailing separator. Entries follow the
     * Hashtable's iteration order, not key order, and null is returned when there are no
     * attributes.
     */
    public String serializeAttributes() {
        if (this.attributes != null && this.attributes.size() > 0) {
            StringBuilder b = new StringBuilder();
            for (Iterator<Map.Entry<Short, String>> iterator = this.attributes.entrySet().iterator();
                 iterator.hasNext(); ) {
                final Map.Entry<Short, String> e = iterator.next();
                b.append(e.getKey());
                b.append(":");
                b.append(e.getValue());
                if (iterator.hasNext()) {
                    b.append("|");
                }
            }
            return b.toString();
        }
        return null;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void parseAttributes(final String encoded, final CodeMap codeMap) {
        if (encoded != null) {
            ensureAttributes();
            for (String key : Pattern.compile("\\|").split(encoded)) {
                String[] values = new String[2];
                int i = key.lastIndexOf(':');
                if (i >= 0) {
                    values[0] = key.substring(0, i);
                    values[1] = key.substring(i+1);
                    final short k = Short.valueOf(values[0]);
                    this.attributes.put(k, values[1]);
                }
            }
        }
    }

    /**
     * Creating the map on demand lets getAttributes and parseAttributes always work on a non-null
     * map, while serializeAttributes can still tell that none was ever made.
     */
    private void ensureAttributes() {
        if (this.attributes == null) {
            this.attributes = new Hashtable<Short, String>();
        }
    }

}
