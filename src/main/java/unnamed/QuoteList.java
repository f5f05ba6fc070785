/*
 * Holds one quote list of a group: a currency and two lists that only grow, symbols and field IDs,
 * which are filled independently through addSymbol and addFieldId.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class QuoteList {

    private final QuoteListGroup group;

    private final String currency;

    private final List<String> symbols;

    private final List<Integer> fieldIds;

    public QuoteList(QuoteListGroup group, String currency) {
        this.group = group;
        this.currency = currency;
        this.symbols = new ArrayList<String>();
        this.fieldIds = new ArrayList<Integer>();
    }

    public String getCurrency() {
        return currency;
    }

    public void addSymbol(String symbol) {
        symbols.add(symbol);
    }

    public void addFieldId(int fieldId) {
        fieldIds.add(fieldId);
    }

    /**
     * Returns the live list, not a copy, so callers see later additions and can change it.
     */
    public List<String> getSymbols() {
        return symbols;
    }

    public List<Integer> getFieldIds() {
        return fieldIds;
    }
}
