/*
 * Serves names for short codes from a map given at construction, falling back to a SymbolTable
 * that loadNames attaches. loadNames also formats each name, writes it back into that table and
 * returns the formatted names as a new map.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class NameCache implements NameSource {

    private SymbolTable source;
    private final Map<Short, String> names;

    public NameCache(Map<Short, String> loadedNames) {
        this.names = loadedNames;
    }


    @Override
    public short[] getCodes() {
        return source.getListedIds();
    }

    @Override
    public void setName(short code, String name) {
        source.addName(code, name);
    }

    @Override
    public String getName(short code) {
        String cached = this.names.get(Short.valueOf(code));
        // Cached names win. With no attached source, an uncached code yields null.
        return cached == null && source != null ? source.getName(code) : cached;
    }

    @Override
    public String getLabel(short code) {
        String cached = this.names.get(Short.valueOf(code));
        // Unlike getName, this does not check for a source, so an uncached code needs loadNames to
        // have run first.
        return cached == null ? source.getName(code) : cached;
    }

    public Map<Short, String> loadNames(SymbolTable source, boolean onlyListed, int nameIndex, ViewSettings settings) {
        this.source = source;
        // onlyListed picks the listed ids instead of all symbol ids.
        if (onlyListed) {
            return translateCodes(source.getListedIds(), nameIndex, settings);
        }
        return translateCodes(source.getSymbolIds(), nameIndex, settings);
    }

    private Map<Short, String> translateCodes(short[] codes, int nameIndex, ViewSettings settings) {
        Map<Short, String> names = new HashMap<Short, String>();
        for (short id : codes) {
            String name = source.getName(id);
            name = PriceFormat.formatPrice(id, name, nameIndex, settings);
            // The formatted name replaces the table's entry, so later lookups through the source
            // return it too.
            this.source.addName(id, name);
            names.put(Short.valueOf(id), name);
        }
        // The result is not stored in this cache's own map.
        return names;
    }

}
