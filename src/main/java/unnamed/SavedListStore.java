package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Keeps a string set of entry ids under getStoreKey(), and for each id a comma-joined column id
 * list under "<id>_columnIds" and a name under "<id>_name".
 */
public abstract class SavedListStore {

  private final SharedPreferences preferences;

  protected abstract String getStoreKey();

  protected SavedListStore(Context context, String companyName, String actionGroupId) {
    // Slashes become underscores, e.g. company "a/b" with group "g_" gives preference file
    // "g_a_b"; a null company is concatenated as "null".
    String cleanCompany = (companyName != null ? companyName.replaceAll("/", "_") : companyName);
    String prefName = actionGroupId + cleanCompany;
    preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
  }

  /**
   * 
   * @param entryId
   *          Unique ID (within this store) for the saved entry.
   * @param entryName
   *          Human-readable name for the entry.
   * @param entryColumns
   *          Columns and column groups in the user-set order.
   * @return true if we successfully added the list, false otherwise. This will return false if there was already a list with the given ID.
   */
  public final boolean addEntry(String entryId, String entryName, Iterable<ItemDescriptor> entryColumns) {
    String marketsKey = getStoreKey();
    // The set from getStringSet must not be modified, so the branches below add to a new set; ids
    // becomes null when entryId is already stored.
    Set<String> ids = preferences.getStringSet(marketsKey, null);
    if (ids == null) {
      ids = new HashSet<String>();
    }
    else if (!ids.contains(entryId)) {
      // work on a copy of the stored set instead of the set returned by getStringSet
      ids = new HashSet<String>(ids);
    }
    else {
      // entry already exists, no id set to update
      ids = null;
    }

    SharedPreferences.Editor editor = preferences.edit();
    boolean addedEntry = true;
    if (ids != null) {
      addedEntry = ids.add(entryId);
      if (addedEntry) {
        editor.putStringSet(marketsKey, ids);
      }
    }

    // If we were able to add the id to the list of ids successfully, then save out the info.
    if (addedEntry) {
      // Column ids are joined in iteration order, e.g. ids 3, 7, 12 give "3,7,12".
      Iterator<ItemDescriptor> itr = entryColumns.iterator();
      StringBuilder sb = new StringBuilder();
      while (itr.hasNext()) {
        ItemDescriptor desc = itr.next();
        if (sb.length() > 0) {
          sb.append(",");
        }
        sb.append(desc.getId());
      }
      editor.putString(columnIdsKey(entryId), sb.toString());
      editor.putString(nameKey(entryId), entryName);
      // commit writes synchronously and returns whether the write succeeded.
      boolean success = editor.commit();
      return success;
    }
    else {
      return false;
    }
  }

  /**
   * @return Saved Entries, or an empty list if there are no saved entries.
   */
  public final List<SavedEntry> loadEntries() {
    List<SavedEntry> saved;
    String marketsKey = getStoreKey();
    // The order of the loaded entries follows the stored set's iteration and is not guaranteed.
    Set<String> ids = preferences.getStringSet(marketsKey, null);

    if (ids == null) {
      return Collections.emptyList();
    }
    else {
      // go through and load every saved entry.
      saved = new ArrayList<SavedEntry>();
      Iterator<String> itr = ids.iterator();
      while (itr.hasNext()) {
        String entryId = itr.next();
        String columnIdsKey = columnIdsKey(entryId);
        String commaDelimMarketColumns = preferences.getString(columnIdsKey, null);
        String name = preferences.getString(nameKey(entryId), null);

        StringTokenizer tokenizer = new StringTokenizer(commaDelimMarketColumns, ",");
        List<Short> columnIdList = new ArrayList<Short>();
        while (tokenizer.hasMoreTokens()) {
          String singleToken = tokenizer.nextToken();
          // Short.parseShort throws for any id outside -32768..32767.
          short id = Short.parseShort(singleToken);
          columnIdList.add(id);
        }

        SavedEntry e = new SavedEntry(entryId, name, columnIdList);
        saved.add(e);
      }

      return saved;
    }
  }

  /**
   * Uniquely identifies the list of column-IDs.
   * 
   * @param marketId
   *          ID of the loaded market
   * @return Unique key identifying the list of column ids for the given market
   */
  private static String columnIdsKey(String marketId) {
    return marketId + "_columnIds";
  }

  /**
   * Creates a key to uniquely identify the name of the market.
   * 
   * @param id
   *          ID of the market
   * @return unique key of the market name in the preferences storage.
   */
  private static String nameKey(String id) {
    return id + "_name";
  }
}
