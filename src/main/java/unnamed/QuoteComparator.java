package unnamed;

import java.util.Comparator;

/**
 * Orders quotes for a key such as a currency or a country code: promoted quotes (display name
 * "*") first, then quotes whose display name contains the key, ignoring case, then the rest.
 * Quotes of the same rank compare equal, so a stable sort keeps their order.
 */
public class QuoteComparator implements Comparator<QuoteSymbol> {

    private final String key;

    public QuoteComparator(String key) {
        this.key = key;
    }

    @Override
    public int compare(QuoteSymbol first, QuoteSymbol second) {
        return rank(first) - rank(second);
    }

    private int rank(QuoteSymbol quote) {
        String displayName = quote.getDisplayName();
        if (displayName == null) {
            return 2;
        }
        if (displayName.equals("*")) {
            return 0;
        }
        return StringUtils.containsIgnoreCase(displayName, this.key) ? 1 : 2;
    }
}
