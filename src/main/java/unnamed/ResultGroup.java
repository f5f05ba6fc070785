/*
 * Holds one source's search results as the full list all and a prefix of it in shown. add fills
 * shown while the new item's position is below pageLimit, and raising pageLimit then calling
 * reveal shows more. shownOffset, pageSize and exhausted are paging state that SearchManager and
 * InstrumentAdapter read and update.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class ResultGroup {
    private final FilterItem source;
    public List<InstrumentInfo> shown;
    public List<InstrumentInfo> all;
    public int shownOffset;
    public int pageLimit;
    public int pageSize;
    public boolean exhausted;

    public ResultGroup(FilterItem source) {
        shown = new ArrayList<InstrumentInfo>();
        all = new ArrayList<InstrumentInfo>();
        shownOffset = 0;
        pageLimit = AppContext.getInstance().getProfile().getTheme().getLimit();
        pageSize = AppContext.getInstance().getProfile().getTheme().getLimit();
        this.source = source;
        exhausted = false;
    }

    public void add(InstrumentInfo instrument) {
        all.add(instrument);
        int add = all.size() - 1;
        if (add < pageLimit) {
            shown.add(all.get(add));
        }
    }

    /**
     * Copies from all until shown reaches pageLimit or all runs out: 25 items with pageLimit
     * raised from 20 to 40 leave 25 shown.
     */
    public void reveal() {
        int add = all.size();
        for (int rem = shown.size(); rem < pageLimit && rem < add; rem = shown.size()) {
            shown.add(all.get(rem));
        }
    }

    public FilterItem getSource() {
        return source;
    }
}
