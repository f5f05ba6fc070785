package unnamed;

/**
 * One line of MKTDELAY.txt ("key,v1,v2"). SymbolFilter keeps them by key; an exchange whose
 * delay key has an entry is served through the delayed ("/2/") feed.
 */
public class SymbolEntry {

    private final String key;
    private final String firstValue;
    private final String secondValue;

    public SymbolEntry(String key, String firstValue, String secondValue) {
        this.key = key;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }
}
