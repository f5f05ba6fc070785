package unnamed;

import android.content.Context;

import java.util.List;

/**
 * Uses preference files named "user_list_browser_" plus the activity name, with market ids stored
 * under "marketsIds".
 */
public class MarketListStore extends SavedListStore {

  public MarketListStore(Context context, String activityName) {
    super(context, activityName, "user_list_browser_");
  }

  @Override
  protected String getStoreKey() {
    return "marketsIds";
  }

  /**
   * Creates a set of user-defined Markets from the saved preferences.
   * 
   * @return Markets that the user has added, with their saved names.
   */
  public MarketCollection buildMarkets(String activityName, String actionGroupId, ItemLookup lookup, CodeMap codeSource) {
    // One market is added per saved entry, in the order loadEntries returns them.
    List<SavedEntry> savedMarkets = loadEntries();
    MarketCollection userMarkets = new MarketCollection();
    for (int i = 0; i < savedMarkets.size(); i++) {
      SavedEntry entry = savedMarkets.get(i);
      userMarkets.addMarket(entry.getId(), entry.getName(), entry.getColumnIds(), activityName, actionGroupId, lookup, codeSource);
    }
    return userMarkets;
  }

}
