/*
 * Holds an id, a time-to-live and an ordered, lazily created list of quote groups. Groups are
 * added at the end and removed by id. applyCurrencyRules reorders the quotes of groups that have
 * no expiry time for a given currency.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class QuoteConfigSet {

    private final String id;
    private List<QuoteGroup> tabsList;
    private final int ttl;

    public QuoteConfigSet(String id, Integer ttlInput) {
        if (ttlInput == null || ttlInput.intValue() <= 0) {
            // A null, zero or negative input falls back to 604800.
            this.ttl = 604800;
        } else {
            this.ttl = ttlInput.intValue();
        }
        this.id = id;
    }

    public int addGroup(QuoteGroup group) {
        getGroups().add(group);
        // Returns the new group's position, so the first group added gets 0.
        return getGroups().size() - 1;
    }

    public int getTtl() {
        return this.ttl;
    }

    public String getId() {
        return this.id;
    }

    public List<QuoteGroup> getGroups() {
        if (this.tabsList == null) {
            this.tabsList = new ArrayList<QuoteGroup>();
        }
        return this.tabsList;
    }

    public boolean removeGroup(String tabId) {
        List<QuoteGroup> groups = getGroups();
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).getId().equals(tabId)) {
                // Only the first group with a matching id is removed.
                groups.remove(i);
                return true;
            }
        }
        return false;
    }

    public void applyCurrencyRules(String currency) {
        // A null or one-character currency leaves every group unchanged.
        if (currency != null && currency.length() > 1) {
            List<QuoteSymbol> cut = new ArrayList<QuoteSymbol>();
            for (QuoteGroup g : getGroups()) {
                cut.clear();
                // Only groups whose expiry time is -1 are touched.
                if (g.getExpiryTime() == -1) {
                    // Walking from the end lets remove(i) run without shifting items still to be
                    // visited. As a result, cut holds the star-named quotes in reverse order.
                    for (int i = g.getVisibleQuotes().size() - 1; i >= 0; i--) {
                        QuoteSymbol q = g.getVisibleQuotes().get(i);
                        if (q.getDisplayName() != null && q.getDisplayName().equals("*")) {
                            cut.add(q);
                            g.getVisibleQuotes().remove(i);
                        }
                    }
                    for (int i = g.getHiddenQuotes().size() - 1; i >= 0; i--) {
                        QuoteSymbol q = g.getHiddenQuotes().get(i);
                        if (q.getDisplayName() != null && StringUtils.containsIgnoreCase(q.getDisplayName(), currency)) {
                            // Clearing the flag makes addEntry put the quote in the visible list.
                            q.setActive(false);
                            g.addEntry(q);
                            g.getHiddenQuotes().remove(i);
                        }
                    }
                    // The star-named quotes go back in at the front, and then the whole visible
                    // list is sorted by the currency.
                    g.insertEntries(0, cut);
                    g.sortByKey(currency);
                }
            }
        }
    }
}
