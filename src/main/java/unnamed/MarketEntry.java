package unnamed;

/**
 * One line of MARKETS.txt: a key, its market code and the rest of the line's first three fields.
 * SymbolFilter indexes the key under the code's set (instrument, exchange or region).
 */
public class MarketEntry {

    private final String key;
    private final String code;
    private final String name;

    public MarketEntry(String key, String code, String name) {
        this.key = key;
        this.code = code;
        this.name = name;
    }

    public String getKey() {
        return this.key;
    }

    public String getCode() {
        return this.code;
    }
}
