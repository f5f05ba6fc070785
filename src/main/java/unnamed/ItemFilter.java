/*
 * Declares checks that decide whether an item passes, given a map of string values, and that
 * report per-instrument state flags and an alias.
 */
package unnamed;

import java.util.HashMap;

public interface ItemFilter {

    public boolean accepts(String itemId, HashMap<String, String> values);

    public boolean isActive(String instrument);

    public boolean acceptsWith(String instrument, HashMap<String, String> values);

    public boolean isLocked(String instrument);

    public boolean isHidden(String instrument);

    public boolean isDeprecated(String instrument);

    public String getAlias(String instrumentId);
}
