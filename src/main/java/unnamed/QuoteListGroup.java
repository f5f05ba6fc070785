/*
 * A named group with a UID that owns its quote lists; addQuoteList creates each list with this
 * group as owner and appends it, so getQuoteLists keeps creation order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class QuoteListGroup {

    private final String name;

    private final String uid;

    private final List<QuoteList> quoteLists;

    public QuoteListGroup(String name, String uid) {
        this.name = name;
        this.uid = uid;
        this.quoteLists = new ArrayList<QuoteList>();
    }

    public String getName() {
        return name;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Position j holds the j-th added list, which callers use to pair lists with other parallel
     * arrays.
     */
    public List<QuoteList> getQuoteLists() {
        return quoteLists;
    }

    public QuoteList addQuoteList(String currency) {
        final QuoteList quoteList = new QuoteList(this, currency);
        quoteLists.add(quoteList);
        return quoteList;
    }
}
