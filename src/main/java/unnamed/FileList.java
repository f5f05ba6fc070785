package unnamed;

import java.util.ArrayList;
import java.util.List;

public class FileList {

  /**
   * getEntries returns this list itself, so changes made by callers show up here.
   */
  private List<CcfFile> entries = new ArrayList<CcfFile>();

  public void addEntry(CcfFile entry) {
    entries.add(entry);
  }

  public List<CcfFile> getEntries() {
    return entries;
  }

  /**
   * @return the {@link CcfFile} from the list that matches the given key, otherwise null.
   */
  public CcfFile findEntryByKey(String key) {
    // Linear scan in which the first entry, in insertion order, whose key matches wins.
    for (int i = 0; i < entries.size(); i++) {
      if (entries.get(i).getKey().equals(key)) {
        return entries.get(i);
      }
    }
    return null;
  }
}
