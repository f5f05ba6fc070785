/*
 * Holds an ordered list of market items built from quote groups, searchable by title, plus a name
 * that callers can set.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MarketCollection {
  private final List<MarketListItem> items = new ArrayList<MarketListItem>();
  private String name;

  /**
   * Builds the quote group from the id and entries, captions it with the name and tags it with the
   * id; duplicate ids or names are not checked.
   */
  public void addMarket(String marketId, String name, Collection<Short> entries, String company, String actionGroupId,
      ItemLookup lookup, CodeMap codeSource) {

    QuoteGroup qlg = OnlineQuoteList.createWorkspaceWith(marketId, false, company, actionGroupId, lookup, codeSource, entries);
    qlg.setCaption(name);
    qlg.setFormat(new TextToken(marketId));
    MarketListItem market = new MarketListItem(qlg);
    items.add(market);
  }

  /**
   * Linear scan that returns the first item whose title equals name; a null name always gives
   * null.
   */
  public MarketListItem findMarket(String name) {
    for (int i = 0; i < items.size(); i++) {
      MarketListItem market = items.get(i);
      String marketTitle = market.getTitle();
      if (name != null && name.equals(marketTitle)) {
        return market;
      }
    }
    return null;
  }

  public boolean hasMarket(String name) {
    return findMarket(name) != null;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

}
