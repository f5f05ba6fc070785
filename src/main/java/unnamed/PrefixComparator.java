/*
 * A raw Comparator that casts both arguments to QuoteSymbol, so any other type fails with a
 * ClassCastException.
 */
package unnamed;

import java.util.Comparator;

public class PrefixComparator implements Comparator {

    private final String prefix;

    public PrefixComparator(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public int compare(final Object a, final Object b) {
        return compareByPrefix((QuoteSymbol) a, (QuoteSymbol) b);
    }

    /**
     * When both display names exist, "*" sorts first. Otherwise each name is split on ";", and the
     * first part that starts with the prefix, ignoring case, gives a number parsed from its
     * characters at index 2 onward, or 0 for parts of two characters or fewer. With prefix "EX",
     * "AB;EX3" against "EX10" compares 3 with 10, so the first comes ahead. A name with a matching
     * part precedes one without, and a non-numeric tail throws NumberFormatException.
     */
    public final int compareByPrefix(final QuoteSymbol a, final QuoteSymbol b) {
        if (a.getDisplayName() != null && b.getDisplayName() != null) {
            if (a.getDisplayName().equals("*")) return b.getDisplayName().equals("*") ? 0 : -1;
            if (b.getDisplayName().equals("*")) return +1;

            int expAi = -1;
            int expBi = -1;
            String[] exchAs = a.getDisplayName().split(";");
            String[] exchBs = b.getDisplayName().split(";");
            for (String exchA : exchAs) {
                if (!StringUtils.startsWithIgnoreCase(exchA, prefix)) continue;
                expAi = exchA.length() > 2 ? Integer.parseInt(exchA.substring(2)) : 0;
                break;
            }

            for (String exchB : exchBs) {
                if (!StringUtils.startsWithIgnoreCase(exchB, prefix)) continue;
                expBi = exchB.length() > 2 ? Integer.parseInt(exchB.substring(2)) : 0;
                break;
            }

            if (expAi != -1 && expBi != -1) {
                return Integer.compare(expAi, expBi);
            }
            if (expAi != -1 && expBi == -1) {
                return -1;
            }
            if (expAi == -1 && expBi != -1) {
                return 1;
            }
            return 0;
        }
        // Reached when at least one display name is null; whichever name contains the prefix
        // anywhere, ignoring case, sorts first, and otherwise the two are equal.
        if (a.getDisplayName() != null && StringUtils.containsIgnoreCase(a.getDisplayName(),prefix)) {
            return -1;
        }
        if (b.getDisplayName() != null && StringUtils.containsIgnoreCase(b.getDisplayName(),prefix)) {
            return 1;
        }
        return 0;
    }

}
