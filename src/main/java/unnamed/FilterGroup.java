/*
 * Collects FilterItem objects in insertion order along with a paging limit and offset, which start
 * at 5 and 0. getFilters returns the live list, so callers can also add to it directly.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class FilterGroup {

    private final List<FilterItem> filters = new ArrayList<FilterItem>();

    private int limit = 5;
    private int offset = 0;

    public FilterGroup() {
        super();
    }

    public void addFilter(FilterItem filter) {
        filters.add(filter);
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public List<FilterItem> getFilters() {
        return filters;
    }

}
